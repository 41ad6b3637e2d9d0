package de.jalvevia.oldjobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.klack.app.ProgramActivityTablet;
import de.evlator.klack.app.SettingsOthersActivityTablet;
import de.evlator.klack.app.TVTopicsActivityTablet;
import de.evlator.klack.ui_tablet.OverviewBroadcastViewTablet;
import de.evlator.ui.GlobalTextScaleService;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;
import server.TvServer;

import static de.evlator.klack.app.ActivityDistributor.DeviceType.TYPE_TABLET;
import static de.evlator.klack.app.ActivityDistributor.getDACByView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The old generation on a tablet (issue 19): one walk from the tablet start through each tablet
 * screen that ActivityDistributor maps, each opened from the app's own navigation and showing the
 * server's data, the start in landscape and in portrait.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpinnerSelectionShadow.class)
public class OldTabletJobsTest {
	private static final String PORTRAIT = "sw800dp-w800dp-h1280dp-port", LANDSCAPE = "sw800dp-w1280dp-h800dp-land";
	/** Up before the app's process starts (the application asks for the cinema data then), as the app's server is. */
	private static TvServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void tabletScreensShowTheServersData() throws Exception {
		// the start in landscape: the overview, the day of each main channel
		RuntimeEnvironment.setQualifiers(LANDSCAPE);
		Activity program = OldApp.first();
		assertTrue(program instanceof ProgramActivityTablet && program.findViewById(R.id.rasterBroadcastView) instanceof OverviewBroadcastViewTablet);
		BroadcastDataNG overview = OldListingJobsTest.loaded(program, BroadcastDataNG.TYPE_PROGRAM_BY_STATION);
		assertEquals(OldListingJobsTest.day(overview.rows[0].channelId), OldListingJobsTest.titles(overview.rows[0]));
		// turned to portrait: the program listing, what is on air
		program = OldApp.turn(program, PORTRAIT);
		OldListingJobsTest.assertOnAir(OldListingJobsTest.loaded(program, BroadcastDataNG.TYPE_CURRENT_NEXT));

		// a tap on the first channel's logo lists its day from the broadcast on air; a tap on the next one
		// shows its details beside the listing; "Merken" remembers it
		View listing = program.findViewById(R.id.rasterBroadcastView);
		int row = OldApp.field(listing, "aRowHeight");
		OldApp.tap(program.findViewById(R.id.rasterChannelView), 4, row / 2f);
		OldListingJobsTest.loaded(program, BroadcastDataNG.TYPE_PROGRAM_BY_STATION);
		AppHost.frame(listing);
		OldApp.tap(listing, listing.getWidth() / 2f, row * 1.5f);
		OldApp.shown(program, "Merken");
		BroadcastNG next = (BroadcastNG) program.findViewById(R.id.broadcast_details).getTag();
		JSONObject expected = new JSONArray(AppHost.request("/tablet_broadcast_details", null, "data=" + URLEncoder.encode("{\"broadcasts\":[" + next.id + "]}", "UTF-8"))).getJSONObject(0);
		OldApp.shown(program, expected.getString("o"));
		OldApp.click(program, "Merken");
		ShadowDialog.getLatestDialog().dismiss();
		OldApp.waitFor("remembered", () -> WatchItemManager.has(next.id));

		// TV planner: the remembered broadcast
		Activity screen = open(program, KlackViewEnum.tvplaner);
		BroadcastDataNG remembered = OldListingJobsTest.loaded(screen, -1);
		assertEquals(next.id, remembered.rows[0].broadcasts[remembered.rowPositions[0]].id);
		// highlights: the server's tips
		screen = open(screen, KlackViewEnum.highlights);
		assertEquals(OldListingJobsTest.tips(), OldListingJobsTest.titles(OldListingJobsTest.loaded(screen, -1).rows[0]));
		// settings: the server's channels to choose; the start screen
		screen = open(screen, KlackViewEnum.myklack);
		OldApp.click(screen, "Sender wählen");
		String channels = OldApp.rows((AbsListView) screen.findViewById(R.id.settings_channels_select));
		JSONArray all = new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("channels");
		for (int i = 0; i < all.length(); i++) assertTrue(channels, channels.contains(all.getJSONObject(i).getString("name")));
		OldApp.click(screen, "Startseite");
		screen = OldApp.next(screen, SettingsOthersActivityTablet.class);
		OldApp.click(screen, "TV-Tipps");
		assertEquals(View.VISIBLE, ((ViewGroup) screen.findViewById(R.id.mainframe).findViewWithTag("HIGHLIGHTS")).getChildAt(2).getVisibility());
		// search: the broadcasts the server finds for a title
		screen = open(screen, KlackViewEnum.search);
		((TextView) screen.findViewById(R.id.searchTitle)).setText("Fähre");
		OldApp.click(screen, "Suchen");
		BroadcastDataNG found = OldListingJobsTest.loaded(screen, BroadcastDataNG.TYPE_BROADCAST_SEARCH);
		for (int i = 0; i < found.rows.length; i++) assertEquals("Die letzte Fähre", found.rows[i].broadcasts[found.rowPositions[i]].title);
		// news: the server's items
		screen = open(screen, KlackViewEnum.news);
		OldApp.shown(screen, "Neu: das Kinoprogramm");
		// TV topics: the menu's first topic, the films of the day
		ViewGroup topics = screen.findViewById(R.id.tv_topics_container);
		OldApp.waitFor("topic entries", () -> topics.getChildCount() > 0);
		topics.getChildAt(0).performClick();
		Activity topic = OldApp.next(screen, TVTopicsActivityTablet.class);
		BroadcastDataNG films = OldListingJobsTest.loaded(topic, BroadcastDataNG.TYPE_BROADCAST_TVTOPIC);
		for (int i = 0; i < films.rows.length; i++) assertTrue(OldContentJobsTest.FILMS.matcher(films.rows[i].broadcasts[films.rowPositions[i]].title).matches());
		// text size: "Sehr groß"
		screen = open(topic, KlackViewEnum.textsize);
		OldApp.click(screen, "Sehr groß");
		assertEquals(1.4f, GlobalTextScaleService.getTextScale(screen), 0.001f);
	}

	/** Opens the view from the menu of the screen; returns the tablet screen ActivityDistributor maps it to. */
	private static Activity open(Activity screen, KlackViewEnum view) throws Exception {
		Class<? extends Activity> type = getDACByView(view, TYPE_TABLET);
		return OldApp.next(OldContentJobsTest.menu(screen, view), type);
	}
}
