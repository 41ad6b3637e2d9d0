package de.jalvevia.oldjobs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.klack.app.ProgramActivityTablet;
import de.evlator.klack.app.SettingsOthersActivityTablet;
import de.evlator.klack.app.TVTopicsActivityTablet;
import de.evlator.klack.ui_tablet.OverviewBroadcastViewTablet;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;

import static de.evlator.klack.app.ActivityDistributor.DeviceType.TYPE_TABLET;
import static de.evlator.klack.app.ActivityDistributor.getDACByView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The old generation on a tablet: one walk from the tablet start through each tablet
 * screen that ActivityDistributor maps, each opened from the app's own navigation and showing the
 * server's data, the start in landscape and in portrait.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldTabletJobsTest extends ServerBeforeApp {
	private static final String PORTRAIT = "sw800dp-w800dp-h1280dp-port", LANDSCAPE = "sw800dp-w1280dp-h800dp-land";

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

		// a tap on the first channel's logo lists its day from the broadcast on air; a tap on that one
		// shows its details beside the listing; "Merken" remembers it
		View listing = program.findViewById(R.id.rasterBroadcastView);
		int row = OldApp.field(listing, "aRowHeight");
		OldApp.tap(program.findViewById(R.id.rasterChannelView), 4, row / 2f);
		OldListingJobsTest.loaded(program, BroadcastDataNG.TYPE_PROGRAM_BY_STATION);
		AppHost.frame(listing);
		OldApp.tap(listing, listing.getWidth() / 2f, row / 2f);
		OldApp.shown(program, "Merken");
		BroadcastNG tapped = (BroadcastNG) program.findViewById(R.id.broadcast_details).getTag();
		JSONObject expected = new JSONArray(AppHost.request("/tablet_broadcast_details", null, "data=" + URLEncoder.encode("{\"broadcasts\":[" + tapped.id + "]}", "UTF-8"))).getJSONObject(0);
		OldApp.shown(program, expected.getString("o"));
		OldApp.click(program, "Merken");
		ShadowDialog.getLatestDialog().dismiss();
		OldApp.waitFor("remembered", () -> WatchItemManager.has(tapped.id));

		// TV planner: the remembered broadcast
		Activity screen = open(program, KlackViewEnum.tvplaner);
		BroadcastDataNG remembered = OldListingJobsTest.loaded(screen, -1);
		assertEquals(tapped.id, remembered.rows[0].broadcasts[remembered.rowPositions[0]].id);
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

		// login: the menu's login entry opens the form beside the screen; the server's account demo
		screen.findViewById(R.id.navigation_button_login).performClick();
		OldAccountJobsTest.submitLogin(screen, "demo", "demo1234");
		assertEquals("demo", AbstractSession.getInstance().getUsername().toString());
		// profile: the account's data
		Activity profile = open(screen, KlackViewEnum.profile);
		OldApp.waitFor("the profile", () -> "Köln".equals(((TextView) profile.findViewById(R.id.myklackProfileCity)).getText().toString()));
		// subscription: the coupon entry that the app data enables
		Activity subscription = open(profile, KlackViewEnum.subscription);
		OldApp.waitFor("the coupon entry", () -> subscription.findViewById(R.id.settingsSubscribeCoupon).isShown());
		// quizzes: the server's quizzes
		screen = open(subscription, KlackViewEnum.raffles);
		AbsListView quizzes = screen.findViewById(R.id.raffles_list);
		OldApp.waitFor("quizzes", () -> quizzes.getCount() == 2);
		assertTrue(OldApp.rows(quizzes).contains("Das große Film-Quiz\nDrei Fragen rund um den Film"));
		// on demand: the server's tips; an item's detail beside them remembers it for the watch list
		Activity onDemand = open(screen, KlackViewEnum.ondemand);
		RecyclerView items = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> items.getAdapter() != null && OldApp.rows(items).contains("Kommissarin Berg"));
		OldApp.row(items, "Kommissarin Berg").performClick();
		OldApp.waitForText(onDemand, Pattern.compile("Ute Kramer"));
		onDemand.findViewById(R.id.subframe_on_demand_detail).findViewById(R.id.btn_remember_on_demand).performClick();
		OldApp.waitFor("remembered", () -> OnDemandOverseer.hasOnDemandWatchItemById(105));
		screen = open(onDemand, KlackViewEnum.ondemandwatchlist);
		RecyclerView rememberedItems = screen.findViewById(R.id.recyclerView);
		OldApp.waitFor("the on-demand watch list", () -> rememberedItems.getAdapter() != null && OldApp.rows(rememberedItems).contains("Kommissarin Berg"));
		// cinema: the server's movies; a movie's detail beside them remembers it for the watch list
		Activity cinema = open(screen, KlackViewEnum.cinema);
		RecyclerView movies = cinema.findViewById(R.id.recyclerView);
		OldApp.waitFor("movies", () -> movies.getAdapter() != null && OldApp.rows(movies).contains("Robo-Rex"));
		OldApp.row(movies, "Robo-Rex").performClick();
		RecyclerView movie = ViewUtil.findViewByClass(cinema.findViewById(R.id.subframe_cinema_detail), RecyclerView.class);
		OldApp.waitFor("the movie", () -> OldApp.rows(movie).contains("Ein kleiner Roboter sucht seinen Dinosaurier-Freund."));
		OldApp.row(movie, "Merken").findViewById(R.id.btn_remember_on_demand).performClick();
		OldApp.waitFor("remembered", () -> CinemaOverseer.hasWatchItemById(302));
		screen = open(cinema, KlackViewEnum.cinemawatchlist);
		RecyclerView rememberedMovies = screen.findViewById(R.id.recyclerView);
		OldApp.waitFor("the cinema watch list", () -> rememberedMovies.getAdapter() != null && OldApp.rows(rememberedMovies).contains("Robo-Rex"));
	}

	/** Opens the view from the menu of the screen; returns the tablet screen ActivityDistributor maps it to. */
	private static Activity open(Activity screen, KlackViewEnum view) throws Exception {
		Class<? extends Activity> type = getDACByView(view, TYPE_TABLET);
		return OldApp.next(OldContentJobsTest.menu(screen, view), type);
	}
}
