package de.jalvevia.oldjobs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.app.OnDemandActivityPhone;
import de.evlator.klack.app.OnDemandDetailActivityPhone;
import de.evlator.klack.app.OnDemandRememberActivityPhone;
import de.evlator.klack.app.CinemaActivityPhone;
import de.evlator.klack.app.CinemaDetailActivityPhone;
import de.evlator.klack.app.CinemaInfoActivityPhone;
import de.evlator.klack.app.CinemaWatchlistActivityPhone;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.klack.ui.OnDemandDetailOfferTypeView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Old generation: on demand and cinema (listing, detail, info, watch lists) from the program
 * screen's menu, against the server's catalogue.
 */
@RunWith(FreshProcessRunner.class)
public class OldMediaJobsTest extends ServerBeforeApp {
	private ProgramActivityPhone program;

	@Before
	public void startApp() throws Exception {
		program = OldApp.start();
	}

	/** The on-demand details of the item that the tips of the menu's on-demand entry list, opened by its row. */
	static OnDemandDetailActivityPhone onDemandDetail(ProgramActivityPhone program, String title) throws Exception {
		OnDemandActivityPhone onDemand = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.ondemand), OnDemandActivityPhone.class);
		RecyclerView list = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> list.getAdapter() != null && OldApp.rows(list).contains(title));
		OldApp.row(list, title).performClick();
		return OldApp.next(onDemand, OnDemandDetailActivityPhone.class);
	}

	/** The details of the movie that the menu's cinema entry lists, opened by its row. */
	private static CinemaDetailActivityPhone cinemaDetail(ProgramActivityPhone program, String title) throws Exception {
		CinemaActivityPhone cinema = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.cinema), CinemaActivityPhone.class);
		RecyclerView list = cinema.findViewById(R.id.recyclerView);
		OldApp.waitFor("new movies", () -> list.getAdapter() != null && OldApp.rows(list).contains(title));
		OldApp.row(list, title).performClick();
		return OldApp.next(cinema, CinemaDetailActivityPhone.class);
	}

	/** The menu's on-demand entry lists the server's tips; "Alle" lists the whole catalogue. */
	@Test
	public void onDemandListsTheCatalogue() throws Exception {
		OnDemandActivityPhone onDemand = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.ondemand), OnDemandActivityPhone.class);
		RecyclerView list = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> list.getAdapter() != null && OldApp.rows(list).contains("Wildes Skandinavien"));
		String tips = OldApp.rows(list);
		assertTrue(tips, tips.contains("Die letzte Fähre\nThriller, D 2019") && tips.contains("Wildes Skandinavien\nNatur, S 2017"));
		assertFalse(tips, tips.contains("Sturm über Hallig"));

		onDemand.findViewById(R.id.btn_on_demand_all).performClick();
		OldApp.waitFor("all items", () -> OldApp.rows(list).contains("Sturm über Hallig"));
		String all = OldApp.rows(list);
		for (String title : new String[] {"Die letzte Fähre", "Nachtzug nach Triest", "Hafenwache", "Kommissarin Berg", "WG Kreuzberg", "Die Alpen von oben", "Sommer in Lissabon"}) {
			assertTrue(title + " in " + all, all.contains(title));
		}
	}

	/** An image path with a leading "/" joins the server's image address with one slash. */
	@Test
	public void onDemandImagePathWithALeadingSlash() throws Exception {
		OnDemandActivityPhone onDemand = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.ondemand), OnDemandActivityPhone.class);
		RecyclerView list = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> list.getAdapter() != null && OldApp.rows(list).contains("Wildes Skandinavien"));
		OnDemandItem item = OnDemandItem.fromObject(new JSONObject().put("id", 101).put("pic", "/img/ondemand/x.png"));
		assertEquals("http://127.0.0.1:8787/img/ondemand/x.png", item.getImageUrl());
	}

	/** A row of the on-demand listing opens its details: the server's data of that item. */
	@Test
	public void onDemandDetailShowsTheItem() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Nachtzug nach Triest");
		String shown = OldApp.waitForPage(detail, Pattern.compile("Marco Bellini"));
		assertTrue(shown, shown.contains("Nachtzug nach Triest") && shown.contains("Sophie Wendt, Luca Ferri") && shown.contains("Eine Journalistin entdeckt"));
	}

	/** The on-demand detail: an offer type view whose offers are cleared lays itself out anew, so the old offers do not stay on screen. */
	@Test
	public void onDemandDetailOffersClearedAreLaidOutAnew() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Nachtzug nach Triest");
		OldApp.waitForPage(detail, Pattern.compile("Marco Bellini"));
		OnDemandDetailOfferTypeView offers = ViewUtil.findViewByClass(OldApp.page(detail), OnDemandDetailOfferTypeView.class);
		OldApp.waitFor("the offers laid out", () -> offers.getChildCount() > 0 && !offers.isLayoutRequested());
		offers.setData(null, null);
		assertTrue(offers.isLayoutRequested());
	}

	/** Rule: an image that two requests ask for before it is loaded comes to each as a drawable of its own, as each gives its own back. */
	@Test
	public void imageAskedTwiceBeforeItIsLoadedComesTwice() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Nachtzug nach Triest");
		OldApp.waitForPage(detail, Pattern.compile("Marco Bellini"));
		List<Drawable> images = new CopyOnWriteArrayList<>();
		ImageHandlerNG.ImageAdapter adapter = new ImageHandlerNG.ImageAdapter() {
			@Override
			protected void onImageDone(String url, Object data, Drawable image) {
				images.add(image);
			}

			@Override
			protected void onImageFailed(String url, Object data, String status) {
			}
		};
		ImageHandlerNG handler = ImageHandlerNG.getInstance(detail);
		handler.registerAdapter(adapter);
		// the icon is no longer in memory, and both requests are there before the background load runs
		handler.purge();
		synchronized (handler) {
			adapter.getImage(OnDemandOverseer.getProviderIconUrl(3), "rent", false);
			adapter.getImage(OnDemandOverseer.getProviderIconUrl(3), "buy", false);
		}
		OldApp.waitFor("both images", () -> images.size() == 2);
		assertNotSame(images.get(0), images.get(1));
	}

	/** A swipe towards the next page on the details of the last tip leaves its page shown. */
	@Test
	public void onDemandDetailStaysOnTheLastPageAtASwipe() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Wildes Skandinavien");
		OldApp.waitForPage(detail, Pattern.compile("Erik Nilsson"));
		android.widget.AdapterView<?> pager = (android.widget.AdapterView<?>) OldApp.page(detail).getParent();
		assertEquals(pager.getCount() - 1, pager.getSelectedItemPosition());
		OldApp.swipe(pager);
		AppHost.runUntil(() -> { AppHost.frame(detail.getWindow().getDecorView()); return pager.getScrollX() == 0; }, OldApp.WAIT_MS);
		OldApp.waitForPage(detail, Pattern.compile("Erik Nilsson"));
		assertEquals(pager.getCount() - 1, pager.getSelectedItemPosition());
	}

	/** The detail's remember button puts the item on the on-demand watch list, which the menu's entry shows. */
	@Test
	public void onDemandWatchListShowsTheRememberedItem() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Kommissarin Berg");
		OldApp.waitForPage(detail, Pattern.compile("Ute Kramer"));
		OldApp.page(detail).findViewById(R.id.btn_remember_on_demand).performClick();
		OldApp.waitFor("remembered", () -> OnDemandOverseer.hasOnDemandWatchItemById(105));

		OnDemandRememberActivityPhone watchList = OldApp.next(OldContentJobsTest.menu(detail, KlackViewEnum.ondemandwatchlist), OnDemandRememberActivityPhone.class);
		RecyclerView remembered = watchList.findViewById(R.id.recyclerView);
		OldApp.waitFor("watch list", () -> remembered.getAdapter() != null && OldApp.rows(remembered).contains("Kommissarin Berg"));
		assertFalse(OldApp.rows(remembered).contains("Die letzte Fähre"));
	}

	/** The on-demand watch list, left and opened again within a second (a quick switch of apps), still lists the remembered item. */
	@Test
	public void onDemandWatchListStaysAfterAQuickSwitch() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Kommissarin Berg");
		OldApp.waitForPage(detail, Pattern.compile("Ute Kramer"));
		OldApp.page(detail).findViewById(R.id.btn_remember_on_demand).performClick();
		OldApp.waitFor("remembered", () -> OnDemandOverseer.hasOnDemandWatchItemById(105));

		ActivityController<? extends Activity> watchList = AppHost.controller(OldApp.nextIntent(OldContentJobsTest.menu(detail, KlackViewEnum.ondemandwatchlist)));
		assertTrue(watchList.get() instanceof OnDemandRememberActivityPhone);
		RecyclerView remembered = watchList.get().findViewById(R.id.recyclerView);
		OldApp.waitFor("watch list", () -> remembered.getAdapter() != null && OldApp.rows(remembered).contains("Kommissarin Berg"));
		watchList.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue("the watch list after the switch", remembered.getAdapter() != null && OldApp.rows(remembered).contains("Kommissarin Berg"));
	}

	/** The menu's cinema entry lists the movies started within the last week; "Demnächst" the coming ones. */
	@Test
	public void cinemaListsTheMovies() throws Exception {
		CinemaActivityPhone cinema = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.cinema), CinemaActivityPhone.class);
		RecyclerView list = cinema.findViewById(R.id.recyclerView);
		OldApp.waitFor("new movies", () -> list.getAdapter() != null && OldApp.rows(list).contains("Robo-Rex"));
		String fresh = OldApp.rows(list);
		assertTrue(fresh, fresh.contains("Oma zieht ein"));
		assertFalse(fresh, fresh.contains("Mondlicht über Marseille") || fresh.contains("Der zwölfte Gast"));

		cinema.findViewById(R.id.btn_cinema_coming_soon).performClick();
		OldApp.waitFor("coming movies", () -> OldApp.rows(list).contains("Der zwölfte Gast"));
		assertFalse(OldApp.rows(list).contains("Robo-Rex"));
	}

	/** A movie image path with a leading "/" joins the server's image address with one slash. */
	@Test
	public void cinemaImagePathWithALeadingSlash() throws Exception {
		CinemaActivityPhone cinema = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.cinema), CinemaActivityPhone.class);
		RecyclerView list = cinema.findViewById(R.id.recyclerView);
		OldApp.waitFor("new movies", () -> list.getAdapter() != null && OldApp.rows(list).contains("Robo-Rex"));
		Movie movie = Movie.fromJson(new JSONObject().put("id", 1).put("pic", "/img/cinema/x.png"));
		assertEquals("http://127.0.0.1:8787/img/cinema/x.png", movie.getImageUrl());
	}

	/** A movie of the cinema listing opens its details: the server's data and the play times in its cinemas. */
	@Test
	public void cinemaDetailShowsTheMovieAndItsPlayTimes() throws Exception {
		CinemaDetailActivityPhone detail = cinemaDetail(program, "Robo-Rex");
		OldApp.waitForPage(detail, Pattern.compile("Robo-Rex"));
		RecyclerView rows = (RecyclerView) de.evlator.ui.util.ViewUtil.findViewByClass(OldApp.page(detail), RecyclerView.class);
		String[] all = {""};
		boolean done = AppHost.runUntil(() -> (all[0] = OldApp.rows(rows)).contains("20:15"), OldApp.WAIT_MS);
		assertTrue(all[0], done && all[0].contains("Kim Lee") && all[0].contains("Ein kleiner Roboter sucht seinen Dinosaurier-Freund.")
				&& all[0].contains("Rheinpalast - Uferweg 12") && all[0].contains("Isar-Kino") && !all[0].contains("Lichtspiele am Dom"));
	}

	/** A cinema of a movie's play times opens the cinema's info: its address and movies; a day and an hour leave that hour's showings, OV none. */
	@Test
	public void cinemaInfoFiltersItsShowingsByDayAndHour() throws Exception {
		CinemaDetailActivityPhone detail = cinemaDetail(program, "Oma zieht ein");
		RecyclerView rows = OldApp.waitForRecycler(detail);
		OldApp.waitFor("play times", () -> OldApp.rows(rows).contains("Isar-Kino"));
		OldApp.row(rows, "Isar-Kino - Kinogasse 3").performClick();

		CinemaInfoActivityPhone info = OldApp.next(detail, CinemaInfoActivityPhone.class);
		RecyclerView infoRows = OldApp.waitForRecycler(info);
		String[] all = {""};
		boolean done = AppHost.runUntil(() -> (all[0] = OldApp.rows(infoRows)).contains("Oma zieht ein"), OldApp.WAIT_MS);
		assertTrue(all[0], done && all[0].contains("Isar-Kino") && all[0].contains("Kinogasse 3") && all[0].contains("17:30") && all[0].contains("20:15"));

		View filters = OldApp.row(infoRows, "Ganzer Tag");
		Spinner day = filters.findViewById(R.id.spinner_cinema_detail_day), hour = filters.findViewById(R.id.spinner_cinema_detail_time);
		day.setSelection(2);
		// the play times' days are TV days, which begin at 05:30
		LocalDate chosen = LocalDateTime.now().minusHours(5).minusMinutes(30).toLocalDate().plusDays(2);
		OldApp.waitFor("the day's label", () -> OldApp.rows(infoRows).contains(chosen.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN) + ", " + chosen.getDayOfMonth() + "."));
		int eight = 0;
		while (!((String) hour.getAdapter().getItem(eight)).startsWith("20")) eight++;
		hour.setSelection(eight);
		OldApp.waitFor("20 Uhr", () -> (all[0] = OldApp.rows(infoRows)).contains("20 Uhr") && !all[0].contains("17:30"));
		assertTrue(all[0], all[0].contains("Mondlicht über Marseille\n20:15\nOma zieht ein\n20:15\nRobo-Rex\n20:15\n"));

		OldApp.row(infoRows, "20 Uhr").findViewById(R.id.checkbox_ov).performClick();
		OldApp.waitFor("no OV showing", () -> !(all[0] = OldApp.rows(infoRows)).contains("20:15"));
		assertFalse(all[0], all[0].contains("Oma zieht ein"));
	}

	/** The movie detail's remember button puts the movie on the cinema watch list, which the menu's entry shows. */
	@Test
	public void cinemaWatchListShowsTheRememberedMovie() throws Exception {
		CinemaDetailActivityPhone detail = cinemaDetail(program, "Robo-Rex");
		RecyclerView rows = OldApp.waitForRecycler(detail);
		OldApp.waitFor("details", () -> OldApp.rows(rows).contains("Merken"));
		OldApp.row(rows, "Merken").findViewById(R.id.btn_remember_on_demand).performClick();
		OldApp.waitFor("remembered", () -> CinemaOverseer.hasWatchItemById(302));

		CinemaWatchlistActivityPhone watchList = OldApp.next(OldContentJobsTest.menu(detail, KlackViewEnum.cinemawatchlist), CinemaWatchlistActivityPhone.class);
		RecyclerView remembered = watchList.findViewById(R.id.recyclerView);
		OldApp.waitFor("watch list", () -> remembered.getAdapter() != null && OldApp.rows(remembered).contains("Robo-Rex"));
		assertFalse(OldApp.rows(remembered).contains("Oma zieht ein"));
	}

	/** The cinema watch list, left and opened again within a second (a quick switch of apps), still lists the remembered movie. */
	@Test
	public void cinemaWatchListStaysAfterAQuickSwitch() throws Exception {
		CinemaDetailActivityPhone detail = cinemaDetail(program, "Robo-Rex");
		RecyclerView rows = OldApp.waitForRecycler(detail);
		OldApp.waitFor("details", () -> OldApp.rows(rows).contains("Merken"));
		OldApp.row(rows, "Merken").findViewById(R.id.btn_remember_on_demand).performClick();
		OldApp.waitFor("remembered", () -> CinemaOverseer.hasWatchItemById(302));

		ActivityController<? extends Activity> watchList = AppHost.controller(OldApp.nextIntent(OldContentJobsTest.menu(detail, KlackViewEnum.cinemawatchlist)));
		assertTrue(watchList.get() instanceof CinemaWatchlistActivityPhone);
		RecyclerView remembered = watchList.get().findViewById(R.id.recyclerView);
		OldApp.waitFor("watch list", () -> remembered.getAdapter() != null && OldApp.rows(remembered).contains("Robo-Rex"));
		watchList.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue("the watch list after the switch", remembered.getAdapter() != null && OldApp.rows(remembered).contains("Robo-Rex"));
	}

	/** Rule: the on-demand detail lists each of the title's coming TV broadcasts that the server names once, in its order, with day, time and channel, as they arrive. */
	@Test
	public void onDemandDetailListsTheTitlesBroadcasts() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Nachtzug nach Triest");
		OldApp.waitForPage(detail, Pattern.compile("Marco Bellini"));
		JSONArray ids = new JSONObject(AppHost.request("/onDemandDetails?data=" + URLEncoder.encode("{\"id\":103}", "UTF-8"), null, null)).getJSONArray("broadcasts");
		JSONArray broadcasts = new JSONArray(AppHost.request("/tablet_broadcast_details?data=" + URLEncoder.encode("{\"broadcasts\":" + ids + "}", "UTF-8"), null, null));
		JSONArray channels = new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("channels");
		java.util.Map<Long, String> names = new java.util.HashMap<>();
		for (int i = 0; i < channels.length(); i++) names.put(channels.getJSONObject(i).getLong("id"), channels.getJSONObject(i).getString("name"));
		java.util.List<String> expected = new java.util.ArrayList<>();
		for (int i = 0; i < broadcasts.length(); i++) {
			JSONObject b = broadcasts.getJSONObject(i);
			expected.add(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochSecond(b.getLong("startTime")).atZone(ZoneId.systemDefault())));
			expected.add(names.get(b.getLong("n")));
		}
		assertFalse(expected.isEmpty());
		android.view.ViewGroup list = OldApp.page(detail).findViewById(R.id.container_broadcasts);
		java.util.List<String> shown = new java.util.ArrayList<>();
		// the day's name before the date is the app's own formatting
		AppHost.runUntil(() -> { shown.clear(); AppHost.texts(list).forEach(t -> shown.add(t.replaceFirst("^\\S+ (\\d)", "$1"))); return shown.equals(expected); }, OldApp.WAIT_MS);
		assertEquals(expected, shown);
	}
}
