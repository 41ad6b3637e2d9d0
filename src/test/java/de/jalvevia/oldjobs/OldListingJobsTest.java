package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.evlator.gong.app.SplashActivity;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.app.HighlightsActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.ProgramActivityTablet;
import de.evlator.klack.app.ProgramDetailActivityPhone;
import de.evlator.klack.model.ProgramDetailsAdapter;
import de.evlator.klack.model.ProgramTimesRecyclerAdapter;
import de.evlator.klack.ui.OverviewBroadcastViewPhone;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old generation's start and its program screens: the start screen
 * filled from the server, the program listing (phone and tablet), the overview, the highlights and
 * the broadcast detail, each reached from the splash through the app's own intents, each test in a
 * new process.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldListingJobsTest {
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/** The start: splash, then the start screen (the program) with what is on air on the main channels. */
	@Test
	public void startShowsWhatIsOnAirFromTheServer() throws Exception {
		Activity program = OldApp.first();
		assertTrue(program instanceof ProgramActivityPhone);
		BroadcastDataNG data = loaded(program, -1);
		assertEquals(mainGroup().getString("name"), AppHost.texts(program.findViewById(R.id.navigation_top_default)).get(1));
		assertOnAir(data);
	}

	/** The program listing: a tap on a channel's logo lists that channel's programme of the day. */
	@Test
	public void channelLogoListsTheChannelsDay() throws Exception {
		Activity program = OldApp.start();
		int channel = loaded(program, -1).rows[1].channelId;
		View listing = program.findViewById(R.id.rasterBroadcastView);
		int row = OldApp.field(listing, "aRowHeight");
		OldApp.tap(listing, 4, row * 1.5f);
		BroadcastDataNG data = loaded(program, 1);
		assertEquals(OldApp.channelName(channel), AppHost.texts(program.findViewById(R.id.navigation_top_default)).get(1));
		assertEquals(1, data.rows.length);
		assertEquals(day(channel), titles(data.rows[0]));
	}

	/** The overview (landscape): the day of each main channel in a time grid. */
	@Test
	public void overviewShowsTheDayOfEachChannel() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		Activity program = OldApp.start();
		BroadcastDataNG data = loaded(program, -1);
		assertTrue(program.findViewById(R.id.rasterBroadcastView) instanceof OverviewBroadcastViewPhone);
		JSONArray channels = mainGroup().getJSONArray("channels");
		assertEquals(channels.length(), data.rows.length);
		for (int i = 0; i < channels.length(); i++) {
			assertEquals(day(channels.getInt(i)), titles(data.rows[i]));
		}
	}

	/** The program listing of the tablet version: on a tablet the start opens ProgramActivityTablet with what is on air. */
	@Test
	public void tabletStartShowsWhatIsOnAir() throws Exception {
		RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp");
		Activity tablet = OldApp.first();
		assertTrue(tablet instanceof ProgramActivityTablet);
		assertOnAir(loaded(tablet, -1));
	}

	/** Highlights: the bottom bar's "TV-Tipps" opens the tips of the coming days, in the server's order. */
	@Test
	public void highlightsShowTheServersTips() throws Exception {
		Activity program = OldApp.start();
		loaded(program, -1);
		OldApp.click(program, "TV-Tipps");
		HighlightsActivityPhone highlights = OldApp.next(program, HighlightsActivityPhone.class);
		BroadcastDataNG data = loaded(highlights, -1);
		assertEquals(tips(), titles(data.rows[0]));
	}

	/** The titles of the server's tips of today's date on, in its order (those of a program day that began yesterday are over). */
	static List<String> tips() throws Exception {
		JSONArray tips = new JSONArray(AppHost.request("/highlights_full", null, null));
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < tips.length(); i++) {
			Instant start = Instant.ofEpochSecond(tips.getJSONObject(i).getLong("startTime"));
			if (!LocalDate.ofInstant(start, ZoneId.systemDefault()).isBefore(LocalDate.now())) expected.add(tips.getJSONObject(i).getString("title"));
		}
		return expected;
	}

	/** The broadcast detail: a tap on a row of the listing shows that broadcast's details from the server. */
	@Test
	public void broadcastDetailShowsTheServersDetails() throws Exception {
		Activity program = OldApp.start();
		BroadcastDataNG data = loaded(program, -1);
		BroadcastNG first = data.rows[0].broadcasts[data.rowPositions[0]];
		View listing = program.findViewById(R.id.rasterBroadcastView);
		int row = OldApp.field(listing, "aRowHeight");
		OldApp.tap(listing, listing.getWidth() - 10, row / 2f);
		ProgramDetailActivityPhone detail = OldApp.next(program, ProgramDetailActivityPhone.class);
		JSONObject expected = new JSONArray(AppHost.request("/tablet_broadcast_details", null, "data=" + URLEncoder.encode("{\"broadcasts\":[" + first.id + "]}", "UTF-8"))).getJSONObject(0);
		String title = expected.getString("title"), text = expected.getString("o");
		OldApp.waitFor("the details of " + title, () -> OldApp.find(detail.getWindow().getDecorView(), text) != null);
		assertTrue(AppHost.texts(detail.findViewById(R.id.mainframe)).contains(title));
	}

	/** The broadcast detail: a page that the pager hands on to another broadcast is filled with that broadcast, not the one it showed. */
	@Test
	public void detailPageHandedOnShowsTheOtherBroadcast() throws Exception {
		Activity program = OldApp.start();
		BroadcastDataNG data = loaded(program, -1);
		BroadcastNG first = data.rows[0].broadcasts[data.rowPositions[0]], second = data.rows[1].broadcasts[data.rowPositions[1]];
		View listing = program.findViewById(R.id.rasterBroadcastView);
		OldApp.tap(listing, listing.getWidth() - 10, OldApp.<Integer>field(listing, "aRowHeight") / 2f);
		ProgramDetailActivityPhone detail = OldApp.next(program, ProgramDetailActivityPhone.class);
		ViewGroup pager = (ViewGroup) OldApp.page(detail).getParent();
		ProgramDetailsAdapter adapter = new ProgramDetailsAdapter(detail, first.id, second.id);
		View page = adapter.getView(0, null, pager);
		adapter.getView(1, page, pager);
		assertEquals(second.id, ((BroadcastDataNG) page.getTag()).broadcastId);
	}

	/** Rule: the start counts an app start; brought back after more than 30 minutes in the background, the program gives way to the splash. */
	@Test
	public void startIsCountedAndHalfAnHourAwayRestartsWithTheSplash() throws Exception {
		OldApp.boot();
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
		ActivityController<?> splash = AppHost.controller(new Intent().setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		ActivityController<?> program = AppHost.controller(OldApp.nextIntent(splash.get()));
		assertEquals(1, settings.getInt("property_app_start", 0));
		splash.pause().stop();
		program.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		program.restart();
		assertTrue(program.get().isFinishing());
		assertEquals(SplashActivity.class.getName(), OldApp.nextIntent(program.get()).getComponent().getClassName());
		assertEquals(2, settings.getInt("property_app_start", 0));
	}

	/**
	 * The program filters: the filter button opens the drawer with the channel groups, the days and
	 * the times; another group and "20:15" list that group's broadcasts at 20:15 of today.
	 */
	@Test
	public void filtersListAnotherGroupAtPrimeTime() throws Exception {
		Activity program = OldApp.start();
		loaded(program, -1);
		program.findViewById(R.id.btn_program_filter).performClick();
		assertTrue(((DrawerView) program.findViewById(R.id.tele_program_filters)).isDrawerOpen());
		JSONObject group = new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("searchtypes").getJSONObject(1);
		OldApp.shown(program, "heute");
		OldApp.click(program, group.getString("name"));
		OldApp.click(program, "20:15");
		int primeTime = (int) ZonedDateTime.now().withHour(20).withMinute(15).withSecond(0).withNano(0).toEpochSecond();
		OldApp.waitFor("the group at 20:15", () -> {
			try {
				BroadcastDataNG data = OldApp.field(program, "aDataCurrentBroadcasts");
				return data != null && data.date == primeTime && data.rowCount > 0 && data.done == data.rowCount;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		BroadcastDataNG data = OldApp.field(program, "aDataCurrentBroadcasts");
		JSONArray channels = group.getJSONArray("channels");
		assertEquals(channels.length(), data.rows.length);
		for (int i = 0; i < data.rows.length; i++) {
			BroadcastNG shown = data.rows[i].broadcasts[data.rowPositions[i]];
			assertEquals(channels.getInt(i), data.rows[i].channelId);
			assertTrue(shown.title, shown.time <= primeTime && primeTime < shown.timeEnd);
		}
	}

	/** The program filters: the row of the chosen channel group is the highlighted one, and the row chosen before no longer, also after a scroll through the groups. */
	@Test
	public void filtersHighlightTheChosenGroup() throws Exception {
		Activity program = OldApp.start();
		loaded(program, -1);
		program.findViewById(R.id.btn_program_filter).performClick();
		RecyclerView list = program.findViewById(R.id.recycler_view_channel_groups);
		OldApp.waitFor("the groups", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		String first = OldApp.rows(list).split("\n")[0], main = mainGroup().getString("name");
		OldApp.row(list, first);
		OldApp.click(program, first);
		OldApp.rows(list);
		OldApp.row(list, main);
		OldApp.click(program, main);
		assertTrue(OldApp.row(list, main).isActivated());
		assertFalse(OldApp.row(list, first).isActivated());
	}

	/** The program filters: the times list switched to no list (the sentinel type) shows no time. */
	@Test
	public void filterTimesSwitchedToNoListShowNone() throws Exception {
		Activity program = OldApp.start();
		loaded(program, -1);
		program.findViewById(R.id.btn_program_filter).performClick();
		OldApp.shown(program, "20:15");
		RecyclerView times = program.findViewById(R.id.recycler_view_times);
		((ProgramTimesRecyclerAdapter) times.getAdapter()).setDataType(ProgramTimesRecyclerAdapter.DataTypes.NUM_DATA_TYPES);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.frame(program.getWindow().getDecorView());
		assertEquals(0, times.getChildCount());
	}

	/**
	 * The broadcast detail from a channel's day (from 20:15 on, so that rows follow at any hour): a
	 * tap on its 2nd and on its 3rd row opens that broadcast ("Sendung n von N"), a swipe moves on
	 * to the next one, and "Merken" remembers the broadcast shown.
	 */
	@Test
	public void channelDayRowOpensItsBroadcast() throws Exception {
		Activity program = OldApp.start();
		program.findViewById(R.id.btn_program_filter).performClick();
		OldApp.click(program, "20:15");
		View listing = program.findViewById(R.id.rasterBroadcastView);
		// the tap needs the 20:15 rows, which load anew before the program day starts at 05:30
		loaded(program, 2);
		OldApp.tap(listing, 4, OldApp.<Integer>field(listing, "aRowHeight") * 1.5f);
		BroadcastDataNG data = loaded(program, 1);
		BroadcastNG[] day = data.rows[0].broadcasts;
		for (int row = 1; row <= 2; row++) {
			// the rows show the day from its row position on
			int n = data.rowPositions[0] + row;
			Object[][] elements = OldApp.field(listing, "aBroadcastChannels");
			listing.scrollTo(0, OldApp.field(elements[0][row], "top"));
			OldApp.tap(listing, listing.getWidth() - 10, 10);
			ProgramDetailActivityPhone detail = OldApp.next(program, ProgramDetailActivityPhone.class);
			OldApp.waitForPage(detail, Pattern.compile(Pattern.quote(day[n].title)));
			OldApp.shown(detail, "Sendung " + (n + 1) + " von " + day.length);
			if (row == 2) {
				OldApp.swipe((View) OldApp.page(detail).getParent());
				OldApp.waitForPage(detail, Pattern.compile(Pattern.quote(day[++n].title)));
				OldApp.shown(detail, "Sendung " + (n + 1) + " von " + day.length);
			}
			OldApp.page(detail).findViewById(R.id.pageitem_button_tvplaner).performClick();
			assertEquals(day[n].id, shadowOf(detail).getNextStartedActivityForResult().intent.getLongExtra("broadcastId", -1));
			detail.finish();
		}
	}

	/** The rows are the main group's channels, each at the broadcast the server has on air at the time of the data (now, when the app loaded it). */
	static void assertOnAir(BroadcastDataNG data) throws Exception {
		List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
		JSONArray channels = new JSONArray(AppHost.request("/broadcastdata_onair", null, "data=" + URLEncoder.encode("{\"date\":" + data.date + ",\"channels\":" + mainGroup().getJSONArray("channels") + "}", "UTF-8")));
		long now = data.date;
		for (int i = 0; i < channels.length(); i++) {
			JSONArray day = channels.getJSONObject(i).getJSONArray("broadcasts");
			for (int j = 0; j < day.length(); j++) {
				JSONObject b = day.getJSONObject(j);
				if (b.getLong("startTime") <= now && now < b.getLong("startTime") + b.getLong("duration") * 60) expected.add(channels.getJSONObject(i).getInt("id") + " " + b.getString("title"));
			}
		}
		for (int i = 0; i < data.rows.length; i++) shown.add(data.rows[i].channelId + " " + data.rows[i].broadcasts[data.rowPositions[i]].title);
		assertEquals(expected, shown);
	}

	static JSONObject mainGroup() throws Exception {
		return new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("searchtypes").getJSONObject(0);
	}

	/** The titles of today's program day of the channel, as the server has them. */
	static List<String> day(int channel) throws Exception {
		JSONArray day = new JSONArray(AppHost.request("/broadcastdata_onair", null, "data=" + URLEncoder.encode("{\"channels\":[" + channel + "]}", "UTF-8"))).getJSONObject(0).getJSONArray("broadcasts");
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < day.length(); i++) titles.add(day.getJSONObject(i).getString("title"));
		return titles;
	}

	static List<String> titles(BroadcastChannelNG row) {
		List<String> titles = new ArrayList<>();
		for (BroadcastNG broadcast : row.broadcasts) titles.add(broadcast.title);
		return titles;
	}

	/** The listing's rows once the screen's data (of the type, -1: any) has loaded. */
	static BroadcastDataNG loaded(Activity activity, int type) throws Exception {
		OldApp.waitFor("the listing's data", () -> {
			try {
				BroadcastDataNG data = OldApp.field(activity, "aDataCurrentBroadcasts");
				return data != null && (type == -1 || data.type == type) && data.rowCount > 0 && data.done == data.rowCount;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		return OldApp.field(activity, "aDataCurrentBroadcasts");
	}
}
