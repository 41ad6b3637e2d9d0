/*
 * Stand-in part of the replacement for the app's server (see TvServer): the small data set it
 * ships, i.e. channels, genres, channel groups, a schedule laid out from today over several days,
 * on-demand items, quizzes, cinema, news and TV topics, and the users with their lists. Everything
 * the server answers is computed from this.
 */
package server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TvData {

	/** The app's remote time zone; a program day runs from 05:30 to 05:30. */
	static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
	static final LocalTime DAY_START = LocalTime.of(5, 30);
	/** Days laid out before and after today. */
	static final int DAYS_BEFORE = 2, DAYS_AFTER = 7;

	record Channel(int id, String name, String img) { }

	record Genre(int id, String name, String img) { }

	record Group(int id, String name, int[] channels) { }

	/** One programme of the catalogue; genre is a Genre id, kind the slot kind it is shown in. */
	record Show(String slug, String title, int genre, String kind, String country, String year,
			String director, String actors, String text) {
		boolean series() {
			return "SERIES".equals(kind);
		}
	}

	record Broadcast(long id, int channel, int start, int minutes, Show show, String subTitle, boolean tip) {
		int end() {
			return start + minutes * 60;
		}
	}

	/** offers: {type, providerId, price}; broadcasts are found by title in the schedule. */
	record OnDemandItem(long id, Show show, String title, int genreId, int category, int season, int episodeCnt,
			List<Object[]> offers, List<String> languages, List<String> resolutions,
			boolean tip, boolean isNew, int rating, int duration) { }

	final List<Channel> channels = List.of(
			new Channel(1, "Das Erste", "daserste"),
			new Channel(2, "ZDF", "zdf"),
			new Channel(3, "RTL", "rtl"),
			new Channel(4, "SAT.1", "sat1"),
			new Channel(5, "ProSieben", "pro7"),
			new Channel(6, "arte", "arte"));

	final List<Genre> genres = List.of(
			new Genre(1, "Spielfilm", "spielfilm"),
			new Genre(2, "Serie", "serie"),
			new Genre(3, "Sport", "sport"),
			new Genre(4, "Nachrichten", "nachrichten"),
			new Genre(5, "Dokumentation", "doku"),
			new Genre(6, "Show", "show"));

	final List<Group> groups = List.of(
			new Group(1, "Hauptsender", new int[] {1, 2, 3, 4, 5}),
			new Group(2, "Öffentlich-Rechtliche", new int[] {1, 2, 6}),
			new Group(3, "Privatsender", new int[] {3, 4, 5}));

	final List<Show> shows = List.of(
			new Show("faehre", "Die letzte Fähre", 1, "MOVIE", "D", "2019", "Anna Lindqvist", "Jonas Berger, Mira Koch",
					"Eine Fähre, ein Sturm und ein Geheimnis an Bord: Kapitänin Ruth muss entscheiden, wem sie trauen kann."),
			new Show("hallig", "Sturm über Hallig", 1, "MOVIE", "D", "2016", "Peter Sand", "Lena Thiel, Karl Brandt",
					"Auf einer kleinen Hallig kämpft eine Familie gegen die Sturmflut und gegen alte Streitigkeiten."),
			new Show("triest", "Nachtzug nach Triest", 1, "MOVIE", "D/I", "2021", "Marco Bellini", "Sophie Wendt, Luca Ferri",
					"Eine Journalistin entdeckt im Nachtzug nach Triest, dass ihr Abteilnachbar verfolgt wird."),
			new Show("lissabon", "Sommer in Lissabon", 1, "MOVIE", "P/D", "2018", "Clara Monteiro", "Eva Roth, Tiago Santos",
					"Ein Sommer, eine Stadt und zwei Menschen, die sich nach zwanzig Jahren wiederbegegnen."),
			new Show("kurier", "Der Kurier", 1, "MOVIE", "USA", "2015", "Sam Porter", "Jack Hale, Nina Brooks",
					"Ein Fahrradkurier gerät mit einem Päckchen voller Beweise zwischen alle Fronten."),
			new Show("seehaus", "Das Haus am See", 1, "MOVIE", "A", "2020", "Julia Hofer", "Max Eder, Hanna Gruber",
					"Ein Erbe am Wolfgangsee bringt drei Geschwister nach Jahren wieder unter ein Dach."),
			new Show("hafenwache", "Hafenwache", 2, "SERIES", "D", "2022", "Tom Albers", "Jana Voss, Erik Lund",
					"Die Wasserschutzpolizei ermittelt im Hamburger Hafen."),
			new Show("berg", "Kommissarin Berg", 2, "SERIES", "D", "2020", "Ute Kramer", "Katrin Berg, Ole Hansen",
					"Kommissarin Berg löst Fälle in der Uckermark."),
			new Show("praxis", "Die Praxis am Markt", 2, "SERIES", "D", "2019", "Rolf Meier", "Sabine Kurz, Jan Hoff",
					"Alltag und Notfälle in einer Landarztpraxis."),
			new Show("wg", "WG Kreuzberg", 2, "SERIES", "D", "2023", "Deniz Arslan", "Paula Weiß, Can Yilmaz",
					"Vier Mitbewohner, eine Altbauwohnung und jede Menge Chaos."),
			new Show("nachrichten", "Nachrichten", 4, "NEWS", "D", null, null, null,
					"Aktuelle Meldungen aus Deutschland und der Welt."),
			new Show("rueckblick", "Tagesrückblick", 4, "NEWS", "D", null, null, null,
					"Die Themen des Tages im Überblick."),
			new Show("fruehmagazin", "Frühmagazin", 4, "MORNING", "D", null, null, null,
					"Nachrichten, Wetter und Gäste am Morgen."),
			new Show("skandinavien", "Wildes Skandinavien", 5, "DOC", "S", "2017", "Erik Nilsson", null,
					"Elche, Bären und Polarlichter: eine Reise durch den Norden Europas."),
			new Show("alpen", "Die Alpen von oben", 5, "DOC", "D", "2018", "Heike Sommer", null,
					"Die Alpen aus der Vogelperspektive, vom Genfer See bis nach Slowenien."),
			new Show("tiefsee", "Geheimnisse der Tiefsee", 5, "DOC", "GB", "2021", "Ian Moore", null,
					"Forscher tauchen in Regionen, die noch kein Mensch gesehen hat."),
			new Show("quizabend", "Quiz am Abend", 6, "SHOW", "D", null, null, "Moderation: Tina Lorenz",
					"Drei Kandidaten, zehn Fragen, ein Gewinner."),
			new Show("kochduell", "Kochduell", 6, "SHOW", "D", null, null, "Moderation: Ben Koch",
					"Zwei Teams, ein Warenkorb und dreißig Minuten Zeit."),
			new Show("talk", "Talk um Zehn", 6, "SHOW", "D", null, null, "Moderation: Ines Falk",
					"Gäste aus Politik, Kultur und Sport im Gespräch."),
			new Show("sportkompakt", "Sport kompakt", 3, "SPORT", "D", null, null, null,
					"Ergebnisse und Berichte vom Tage."),
			new Show("bundesliga", "Fußball: Die Highlights", 3, "SPORT", "D", null, null, null,
					"Tore und Szenen des Spieltags."));

	/** The day's slots: local start time, length in minutes and kind of programme. */
	private static final Object[][] SLOTS = {
			{"05:30", 210, "MORNING"}, {"09:00", 60, "SERIES"}, {"10:00", 60, "SERIES"}, {"11:00", 60, "DOC"},
			{"12:00", 15, "NEWS"}, {"12:15", 105, "SHOW"}, {"14:00", 60, "SERIES"}, {"15:00", 60, "DOC"},
			{"16:00", 60, "SHOW"}, {"17:00", 60, "SERIES"}, {"18:00", 60, "SPORT"}, {"19:00", 30, "NEWS"},
			{"19:30", 45, "SERIES"}, {"20:15", 105, "MOVIE"}, {"22:00", 15, "NEWS"}, {"22:15", 75, "SHOW"},
			{"23:30", 120, "MOVIE"}, {"01:30", 60, "DOC"}, {"02:30", 60, "SERIES"}, {"03:30", 120, "SHOW"}};

	final List<Broadcast> schedule = new ArrayList<>();
	final Map<Long, Broadcast> broadcastById = new LinkedHashMap<>();
	final List<OnDemandItem> onDemandItems = new ArrayList<>();
	final int todayStart;

	TvData(long nowMillis) {
		todayStart = dayStart((int) (nowMillis / 1000L));
		LocalDate today = Instant.ofEpochSecond(todayStart).atZone(ZONE).toLocalDate();
		for (int d = -DAYS_BEFORE; d <= DAYS_AFTER; d++) {
			LocalDate date = today.plusDays(d);
			for (Channel channel : channels) {
				layOutDay(date, channel);
			}
		}
		schedule.sort((a, b) -> a.channel != b.channel ? a.channel - b.channel : Integer.compare(a.start, b.start));
		for (Broadcast b : schedule) {
			broadcastById.put(b.id, b);
		}
		addOnDemandItems();
	}

	private void layOutDay(LocalDate date, Channel channel) {
		long epochDay = date.toEpochDay();
		for (int slot = 0; slot < SLOTS.length; slot++) {
			ZonedDateTime start = at(date, (String) SLOTS[slot][0]);
			ZonedDateTime next = slot + 1 < SLOTS.length ? at(date, (String) SLOTS[slot + 1][0]) : at(date.plusDays(1), "05:30");
			int minutes = (int) ((next.toEpochSecond() - start.toEpochSecond()) / 60);
			// a slot swallowed by the clock change has no length
			if (minutes <= 0) continue;
			String kind = (String) SLOTS[slot][2];
			List<Show> candidates = showsOfKind(kind);
			Show show = candidates.get(Math.floorMod(epochDay + channel.id * 3L + slot, candidates.size()));
			String subTitle = show.series() ? "Folge " + (Math.floorMod(epochDay * 2 + slot + channel.id, 24) + 1) : null;
			// prime time films are the day's tips
			boolean tip = "MOVIE".equals(kind) && "20:15".equals(SLOTS[slot][0]);
			schedule.add(new Broadcast(epochDay * 1000 + channel.id * 50L + slot, channel.id,
					(int) start.toEpochSecond(), minutes, show, subTitle, tip));
		}
	}

	/** The time hh:mm of a program day; times before 05:30 fall on the next calendar date. */
	private static ZonedDateTime at(LocalDate day, String hhmm) {
		LocalTime t = LocalTime.parse(hhmm);
		return (t.isBefore(DAY_START) ? day.plusDays(1) : day).atTime(t).atZone(ZONE);
	}

	private List<Show> showsOfKind(String kind) {
		List<Show> list = new ArrayList<>();
		for (Show s : shows) {
			if (s.kind.equals(kind)) list.add(s);
		}
		return list;
	}

	Show show(String slug) {
		for (Show s : shows) {
			if (s.slug.equals(slug)) return s;
		}
		throw new IllegalArgumentException(slug);
	}

	private void addOnDemandItems() {
		addItem(101, "faehre", 11, 1, offers("stream", 1, 0.0, "rent", 2, 3.99, "buy", 2, 9.99),
				List.of("de", "en"), List.of("HD", "UHD"), true, false, 4);
		addItem(102, "hallig", 12, 1, offers("stream", 2, 0.0), List.of("de"), List.of("SD", "HD"), false, true, 3);
		addItem(103, "triest", 11, 1, offers("rent", 3, 4.99, "buy", 3, 12.99),
				List.of("de", "en"), List.of("HD"), true, true, 4);
		addItem(104, "hafenwache", 13, 2, offers("stream", 1, 0.0), List.of("de"), List.of("HD"), false, false, 3);
		addItem(105, "berg", 13, 2, offers("stream", 3, 0.0), List.of("de"), List.of("HD", "UHD"), true, false, 4);
		addItem(106, "wg", 14, 2, offers("stream", 1, 0.0), List.of("de", "en"), List.of("HD"), false, true, 3);
		addItem(107, "skandinavien", 15, 1, offers("stream", 2, 0.0), List.of("de"), List.of("UHD"), true, false, 5);
		addItem(108, "alpen", 15, 1, offers("buy", 3, 7.99), List.of("de"), List.of("HD"), false, false, 4);
		addItem(109, "lissabon", 16, 1, offers("rent", 1, 2.99), List.of("de", "en"), List.of("HD"), false, true, 3);
	}

	private void addItem(long id, String slug, int genreId, int category, List<Object[]> offers,
			List<String> languages, List<String> resolutions, boolean tip, boolean isNew, int rating) {
		Show show = show(slug);
		boolean series = category == 2;
		onDemandItems.add(new OnDemandItem(id, show, show.title, genreId, category, series ? 1 : -1, series ? 10 : -1,
				offers, languages, resolutions, tip, isNew, rating, series ? 45 : 95));
	}

	/** Offers from (type, providerId, price) triples. */
	private static List<Object[]> offers(Object... flat) {
		List<Object[]> list = new ArrayList<>();
		for (int i = 0; i + 2 < flat.length; i += 3) list.add(new Object[] {flat[i], flat[i + 1], flat[i + 2]});
		return list;
	}

	/** On-demand genres: id, name, typeId (the TV genre they belong to). */
	static final Object[][] ON_DEMAND_GENRES = {
			{11, "Thriller", 1}, {12, "Drama", 1}, {16, "Romanze", 1}, {13, "Krimiserie", 2}, {14, "Comedy", 2}, {15, "Natur", 5}};
	static final Object[][] PROVIDERS = {{1, "StreamPlus", "streamplus.png"}, {2, "FilmKiste", "filmkiste.png"}, {3, "VideoThek", "videothek.png"}};

	OnDemandItem onDemandItem(long id) {
		for (OnDemandItem item : onDemandItems) {
			if (item.id == id) return item;
		}
		return null;
	}

	OnDemandItem onDemandItemForTitle(String title) {
		for (OnDemandItem item : onDemandItems) {
			if (item.title.equals(title)) return item;
		}
		return null;
	}

	Channel channel(int id) {
		for (Channel c : channels) {
			if (c.id == id) return c;
		}
		return null;
	}

	/** Start of the program day (05:30 Berlin) that holds the time t (epoch seconds). */
	static int dayStart(int t) {
		ZonedDateTime z = Instant.ofEpochSecond(t).atZone(ZONE);
		LocalDate date = z.toLocalTime().isBefore(DAY_START) ? z.toLocalDate().minusDays(1) : z.toLocalDate();
		return (int) date.atTime(DAY_START).atZone(ZONE).toEpochSecond();
	}

	/** Broadcasts of a channel that overlap [from, to), in time order. */
	List<Broadcast> broadcasts(int channel, int from, int to) {
		List<Broadcast> list = new ArrayList<>();
		for (Broadcast b : schedule) {
			if (b.channel == channel && b.end() > from && b.start < to) list.add(b);
		}
		return list;
	}

	/** Later showings of the same title: same episode (rebroadcasts) or other episodes. */
	List<Broadcast> followers(Broadcast of, boolean sameEpisode) {
		List<Broadcast> list = new ArrayList<>();
		for (Broadcast b : schedule) {
			if (b.id != of.id && b.show == of.show && b.start > of.start
					&& sameEpisode == java.util.Objects.equals(b.subTitle, of.subTitle)) list.add(b);
		}
		list.sort((a, b) -> Integer.compare(a.start, b.start));
		return list.size() > 5 ? list.subList(0, 5) : list;
	}

	// ---------------------------------------------------------------------------------------------
	// old generation only: cinema, TV topics

	record Theater(long id, String name, String city, String zip, int regionId, String address, String district,
			double latitude, double longitude) { }

	/** start: days from today to the cinema start (negative: already running). */
	record Movie(long id, String slug, String title, int genreId, String country, int year, String directors,
			String actors, String text, int ageRating, int start, boolean tip) { }

	static final Object[][] REGIONS = {{1, "Nordrhein-Westfalen"}, {2, "Bayern"}};
	static final Object[][] CINEMA_GENRES = {{1, "Action"}, {2, "Komödie"}, {3, "Drama"}, {4, "Animation"}};
	/** TV topics: id, title, TV genre whose broadcasts the topic shows. */
	static final Object[][] TV_TOPICS = {{1, "Spielfilm-Highlights", 1}, {2, "Serienabend", 2}, {3, "Natur & Reisen", 5}, {4, "Sport", 3}};

	final List<Theater> theaters = List.of(
			new Theater(1, "Lichtspiele am Dom", "Köln", "50667", 1, "Domstraße 1", "Altstadt-Nord", 50.941, 6.958),
			new Theater(2, "Rheinpalast", "Düsseldorf", "40213", 1, "Uferweg 12", "Altstadt", 51.226, 6.772),
			new Theater(3, "Isar-Kino", "München", "80331", 2, "Kinogasse 3", "Altstadt-Lehel", 48.137, 11.575));

	final List<Movie> movies = List.of(
			new Movie(301, "marseille", "Mondlicht über Marseille", 3, "F", 2024, "Claire Dubois", "Léa Martin, Paul Girard",
					"Eine Fischerin und ein Musiker verlieben sich im alten Hafen von Marseille.", 12, -20, false),
			new Movie(302, "robo", "Robo-Rex", 4, "USA", 2025, "Kim Lee", "Sprecher: Tom Weber",
					"Ein kleiner Roboter sucht seinen Dinosaurier-Freund.", 0, -3, true),
			new Movie(303, "jagd", "Die Verfolgungsjagd", 1, "GB", 2024, "Owen Clarke", "Rhys Evans, Amy Shaw",
					"Ein Kurier rast mit gestohlenen Diamanten quer durch London.", 16, -10, true),
			new Movie(304, "oma", "Oma zieht ein", 2, "D", 2025, "Birgit Lenz", "Renate Horn, Felix Bauer",
					"Eine Großstadtfamilie bekommt Besuch – für unbestimmte Zeit.", 6, -1, false),
			new Movie(305, "gast", "Der zwölfte Gast", 1, "D", 2025, "Jens Falk", "Nora Stein, Ali Demir",
					"Zwölf Gäste, ein Sturm und ein Hotel ohne Ausgang.", 16, 10, false));

	LocalDate today() {
		return Instant.ofEpochSecond(todayStart).atZone(ZONE).toLocalDate();
	}

	Movie movie(long id) {
		for (Movie m : movies) {
			if (m.id == id) return m;
		}
		return null;
	}

	Theater theater(long id) {
		for (Theater t : theaters) {
			if (t.id == id) return t;
		}
		return null;
	}

	/** Play times of a running movie for the coming week: {dateTime "yyyy-MM-dd HH:mm:ss", theaterId, is3D, isOV}. */
	List<Object[]> playTimes(Movie m) {
		List<Object[]> list = new ArrayList<>();
		if (m.start > 0) return list;
		for (Theater t : theaters) {
			if ((m.id + t.id) % 3 == 0) continue;
			for (int d = 0; d < 7; d++) {
				String day = today().plusDays(d).toString();
				list.add(new Object[] {day + " 17:30:00", t.id, m.genreId == 4, false});
				list.add(new Object[] {day + " 20:15:00", t.id, false, false});
				if (m.genreId == 3 && t.id == 1) list.add(new Object[] {day + " 22:45:00", t.id, false, true});
			}
		}
		return list;
	}

	// ---------------------------------------------------------------------------------------------
	// users, sessions and their lists

	static final class User {
		final String name;
		String password;
		final Map<String, Object> profile = new LinkedHashMap<>();
		final List<Long> watchlist = Collections.synchronizedList(new ArrayList<>());
		final List<Long> onDemandWatchlist = Collections.synchronizedList(new ArrayList<>());
		final List<Long> cinemaWatchlist = Collections.synchronizedList(new ArrayList<>());
		/** The user's own channel groups as sent by the app ({id, name, channels}). */
		List<Object> channelGroups = new ArrayList<>();
		/** quiz id -> (question id -> answer id) */
		final Map<Integer, Map<Integer, Integer>> quizAnswers = new ConcurrentHashMap<>();
		final Map<Integer, Boolean> quizDisclaimer = new ConcurrentHashMap<>();

		User(String name, String password, String email) {
			this.name = name;
			this.password = password;
			profile.put("username", name);
			profile.put("email", email);
			profile.put("hasPrivacyNoticeAccepted", Boolean.TRUE);
		}
	}

	final Map<String, User> users = new ConcurrentHashMap<>();

	{
		User demo = new User("demo", "demo1234", "demo@example.org");
		demo.profile.put("firstName", "Dora");
		demo.profile.put("lastName", "Demo");
		demo.profile.put("salutation", "Frau");
		demo.profile.put("birthday", "14.02.1990");
		demo.profile.put("city", "Köln");
		demo.profile.put("zip", "50667");
		demo.channelGroups.add(Json.obj("id", -3, "name", "Meine Sender", "channels", List.of(1L, 2L, 6L)));
		users.put(key(demo.name), demo);
		users.put("tester", new User("tester", "geheim99", "tester@example.org"));
	}

	static String key(String username) {
		return username.trim().toLowerCase(Locale.ROOT);
	}

	User user(String username) {
		return username == null ? null : users.get(key(username));
	}
}
