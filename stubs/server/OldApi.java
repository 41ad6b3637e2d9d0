/*
 * Stand-in part of the replacement for the app's server (see TvServer): the requests that only the
 * old generation (de.evlator.gong / de.evlator.klack, strings of de.jalvevia.R and
 * de.evlator.teleepg.base.R) makes. Its other requests (app data, login, settings, remember,
 * quiz answers, on demand, program data) use the same paths as the main generation. Paths below
 * come after the base (user_agent_url_format = "http://127.0.0.1:<port>/tv%s"):
 *
 *   /quizes                     (user_agent_uri_quizes) -> [quiz..], as /quizzes
 *   /news                       data={"id"} -> [{id, title, start, end, image, content, isKnown}]
 *   /tv_topics                  -> [{id, title}]
 *   /tv_topic                   data={"tvTopicId", "date", "timeGroup" (12 = whole day, else from
 *                               date on), "stationType", "channels":[..]} -> [broadcast..]
 *   /highlights                 date=<day>, format=json -> [tips of that program day]
 *   /details_full               format=json -> [tips from today on]
 *   /broadcastimages            data={"broadcastId"} -> {path, images:[..]}
 *   /privacy_accepted           (session) -> {state}
 *   /preselection               -> {state, searchtypes:[{id:-3, name, channels}]}
 *   /redeem_coupon              cnr=<code> -> [true, days] | [false, message]
 *   /subscription               snr=<number> [&orderId&token] -> {state, msg}
 *   /cinema_data                -> {imageServer, filters, sortFields, theaters, locations, regions, dateRange}
 *   /cinema_movie_items         data={"ids":[..]} or {"filter", "theater", "date", "zip", "keyword",
 *                               "searchInText", "orderBy", "limit", "limitStart"} -> {items}
 *   /cinema_movie_new_items     -> {items} (started within the last week)
 *   /cinema_movie_next_items    -> {items} (coming soon)
 *   /cinema_movie_details       data={"id"} -> movie with versions and play times
 *   /cinema_play_times          data={"theater":[..]} -> [{id (movie), theaterId, dateTime, is3D, isOV, title}]
 *   /cinema_remember            data={"action", "id"} -> {state, msg, cinemaWatchlist}
 *   /search                     HTML result page: title, longText, person, userStations, stationType
 *   /tvplaner                   HTML page of the session's watch list
 *   /contact                    HTML contact form
 *   /kino/<id>                  HTML page of a movie (user_agent_url_cinema_detail_format = base + "/kino/%s";
 *                               user_agent_url_on_demand_detail_format = base + "/ondemand/%s")
 *   url_agb, url_impressum, url_faq: "/agb", "/impressum", "/faq"; user_agent_url_format_dev: as
 *   user_agent_url_format.
 */
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OldApi {

	private final TvServer server;
	private final TvData data;

	OldApi(TvServer server) {
		this.server = server;
		this.data = server.data;
	}

	void addRoutes() {
		Map<String, TvServer.Handler> r = server.routes;
		r.put("/quizes", req -> TvServer.json(server.quizzes(req.base)));
		r.put("/news", this::news);
		r.put("/tv_topics", req -> {
			List<Object> topics = new ArrayList<>();
			for (Object[] t : TvData.TV_TOPICS) topics.add(Json.obj("id", t[0], "title", t[1]));
			return TvServer.json(topics);
		});
		r.put("/tv_topic", this::tvTopic);
		r.put("/highlights", req -> {
			Long day = Json.toLong(req.param("date"));
			int from = TvData.dayStart(day == null ? TvServer.now() : day.intValue());
			List<Object> out = new ArrayList<>();
			for (Object o : server.highlights(req.base, from)) {
				if (((Number) ((Map<?, ?>) o).get("startTime")).intValue() < from + 86400) out.add(o);
			}
			return TvServer.json(out);
		});
		r.put("/details_full", req -> TvServer.json(server.highlights(req.base, TvData.dayStart(TvServer.now()))));
		r.put("/broadcastimages", this::broadcastImages);
		r.put("/privacy_accepted", req -> {
			TvData.User user = server.sessionUser(req);
			if (user == null) return TvServer.state(false, "Nicht angemeldet.");
			synchronized (user) {
				user.profile.put("hasPrivacyNoticeAccepted", Boolean.TRUE);
			}
			return TvServer.state(true, "Datenschutzhinweise akzeptiert.");
		});
		r.put("/preselection", this::preselection);
		r.put("/redeem_coupon", this::redeemCoupon);
		r.put("/subscription", this::subscription);
		r.put("/cinema_data", this::cinemaData);
		r.put("/cinema_movie_items", req -> movieList(req, filterMovies(req.json("data"))));
		r.put("/cinema_movie_new_items", req -> movieList(req, moviesWhere(m -> m.start() <= 0 && m.start() > -7)));
		r.put("/cinema_movie_next_items", req -> movieList(req, moviesWhere(m -> m.start() > 0)));
		r.put("/cinema_movie_details", req -> {
			Long id = Json.toLong(req.param("id"));
			TvData.Movie m = id == null ? null : data.movie(id);
			return m == null ? TvServer.json(404, Json.obj("state", "failed", "msg", "Film nicht gefunden.")) : TvServer.json(movieJson(m, true));
		});
		r.put("/cinema_play_times", this::playTimes);
		r.put("/cinema_remember", this::cinemaRemember);
		r.put("/search", this::searchPage);
		r.put("/tvplaner", this::tvPlanerPage);
		r.put("/contact", req -> {
			String message = req.param("message");
			if (message != null && !message.isBlank()) {
				return TvServer.html(200, "Kontakt", "<p>Danke für Deine Nachricht (" + message.trim().length() + " Zeichen). Wir melden uns.</p>");
			}
			return TvServer.html(200, "Kontakt", "<form method=\"post\"><label>E-Mail <input name=\"email\"></label>"
					+ "<label>Nachricht <textarea name=\"message\"></textarea></label><button type=\"submit\">Senden</button></form>");
		});
	}

	// ---------------------------------------------------------------------------------------------
	// daily content

	/** News of the day, built from the data: the cinema, the open quiz and today's first tip. */
	private TvServer.Resp news(TvServer.Req req) {
		int start = data.todayStart - 86400, end = data.todayStart + 14 * 86400;
		List<Object> out = new ArrayList<>();
		out.add(newsItem(req.base, 1, "Neu: das Kinoprogramm", start, end,
				data.movies.size() + " Filme in " + data.theaters.size() + " Kinos – mit Spielzeiten für die ganze Woche."));
		Map<?, ?> quiz = (Map<?, ?>) server.quizzes(req.base).get(0);
		out.add(newsItem(req.base, 2, "Gewinnspiel: " + quiz.get("title"), start, ((Number) quiz.get("endDate")).intValue(),
				String.valueOf(quiz.get("content"))));
		for (Object o : server.highlights(req.base, data.todayStart)) {
			Map<?, ?> tip = (Map<?, ?>) o;
			out.add(newsItem(req.base, 3, "Tipp des Tages: " + tip.get("title"), data.todayStart, data.todayStart + 86400,
					data.channel(((Number) tip.get("n")).intValue()).name() + ", " + TvServer.clock(((Number) tip.get("startTime")).intValue()) + " Uhr"));
			break;
		}
		return TvServer.json(out);
	}

	private static Map<String, Object> newsItem(String base, int id, String title, int start, int end, String content) {
		return Json.obj("id", id, "title", title, "start", start, "end", end, "image", base + "/img/news/" + id + ".png",
				"content", content, "isKnown", false);
	}

	/** Broadcasts of a topic's genre on the requested channels (all when none), for the day or from date on. */
	private TvServer.Resp tvTopic(TvServer.Req req) {
		Map<String, Object> in = req.json("data");
		Long topicId = in == null ? null : Json.toLong(in.get("tvTopicId"));
		Object[] topic = null;
		for (Object[] t : TvData.TV_TOPICS) {
			if (topicId != null && ((Integer) t[0]).longValue() == topicId) topic = t;
		}
		if (topic == null) return TvServer.json(404, Json.obj("state", "failed", "msg", "Thema nicht gefunden."));
		Long dateValue = Json.toLong(in.get("date")), timeGroup = Json.toLong(in.get("timeGroup"));
		int date = dateValue == null ? TvServer.now() : dateValue.intValue();
		int day = TvData.dayStart(date);
		int from = timeGroup == null || timeGroup == 12 ? day : date;
		List<Long> channels = Json.longs(in.get("channels"));
		List<TvData.Broadcast> hits = new ArrayList<>();
		for (TvData.Channel c : data.channels) {
			if (!channels.isEmpty() && !channels.contains((long) c.id())) continue;
			for (TvData.Broadcast b : data.broadcasts(c.id(), from, day + 86400)) {
				if (b.show().genre() == (Integer) topic[2]) hits.add(b);
			}
		}
		hits.sort(Comparator.comparingInt(TvData.Broadcast::start).thenComparingInt(TvData.Broadcast::channel));
		List<Object> out = new ArrayList<>();
		for (TvData.Broadcast b : hits) out.add(server.broadcastJson(b, req.base, false));
		return TvServer.json(out);
	}

	private TvServer.Resp broadcastImages(TvServer.Req req) {
		Long id = Json.toLong(req.param("broadcastId"));
		TvData.Broadcast b = id == null ? null : data.broadcastById.get(id);
		if (b == null) return TvServer.json(404, Json.obj("state", "failed", "msg", "Sendung nicht gefunden."));
		List<Object> images = new ArrayList<>();
		int count = "MOVIE".equals(b.show().kind()) ? 3 : 1;
		for (int i = 1; i <= count; i++) images.add(b.show().slug() + "_" + i + ".png");
		return TvServer.json(Json.obj("path", req.base + "/img/gallery/", "images", images));
	}

	/** The suggested own channel group: the user's own, else the first main group. */
	private TvServer.Resp preselection(TvServer.Req req) {
		TvData.User user = server.sessionUser(req);
		if (user != null && !user.channelGroups.isEmpty()) return TvServer.json(Json.obj("state", "okay", "searchtypes", user.channelGroups));
		TvData.Group main = data.groups.get(0);
		return TvServer.json(Json.obj("state", "okay", "searchtypes", List.of(Json.obj("id", -3, "name", "Meine Sender", "channels", main.channels()))));
	}

	/** Coupons unlock the ad-free app, a purchase check: this stand-in refuses every code. */
	private TvServer.Resp redeemCoupon(TvServer.Req req) {
		return TvServer.json(List.of(false, "Der Gutschein ist ungültig."));
	}

	/** Subscriber check and confirm unlock the paid app, a purchase check: this stand-in refuses every number. */
	private TvServer.Resp subscription(TvServer.Req req) {
		return TvServer.state(false, "Die Abonnentennummer ist unbekannt.");
	}

	// ---------------------------------------------------------------------------------------------
	// cinema

	private TvServer.Resp cinemaData(TvServer.Req req) {
		List<Object> theaters = new ArrayList<>(), locations = new ArrayList<>(), regions = new ArrayList<>(), filters = new ArrayList<>();
		for (TvData.Theater t : data.theaters) {
			theaters.add(Json.obj("id", t.id(), "name", t.name(), "location", t.city(), "zip", t.zip(), "address", t.address(),
					"phone", "0221 " + (1000 + t.id()), "district", t.district(),
					"latitude", t.latitude(), "longitude", t.longitude()));
			boolean known = false;
			for (Object l : locations) known |= t.zip().equals(String.valueOf(((Map<?, ?>) l).get("zip")));
			if (!known) locations.add(Json.obj("zip", Integer.parseInt(t.zip()), "name", t.city(), "regionId", t.regionId()));
		}
		for (Object[] rg : TvData.REGIONS) regions.add(Json.obj("id", rg[0], "name", rg[1]));
		for (Object[] g : TvData.CINEMA_GENRES) filters.add(Json.obj("id", g[0], "name", g[1]));
		LocalDate today = data.today();
		return TvServer.json(Json.obj("imageServer", req.base + "/", "filters", filters,
				"sortFields", List.of(Json.obj("id", "title", "name", "Titel"), Json.obj("id", "start", "name", "Kinostart")),
				"theaters", theaters, "locations", locations, "regions", regions,
				"dateRange", Json.obj("min", today + " 00:00:00", "max", today.plusDays(6) + " 00:00:00")));
	}

	private List<TvData.Movie> moviesWhere(java.util.function.Predicate<TvData.Movie> which) {
		List<TvData.Movie> out = new ArrayList<>();
		for (TvData.Movie m : data.movies) {
			if (which.test(m)) out.add(m);
		}
		return out;
	}

	/** Movies by "ids", else filtered by genre, theater, date and place, searched, sorted and paged. */
	List<TvData.Movie> filterMovies(Map<String, Object> in) {
		if (in == null) in = new LinkedHashMap<>();
		if (in.containsKey("ids")) {
			List<TvData.Movie> out = new ArrayList<>();
			for (Long id : Json.longs(in.get("ids"))) {
				TvData.Movie m = data.movie(id);
				if (m != null && !out.contains(m)) out.add(m);
			}
			return out;
		}
		List<Long> genres = Json.longs(in.get("filter")), theaters = Json.longs(in.get("theater")), zips = Json.longs(in.get("zip"));
		List<String> dates = Json.strings(in.get("date"));
		String keyword = in.get("keyword") == null ? "" : in.get("keyword").toString();
		boolean inText = Boolean.TRUE.equals(in.get("searchInText"));
		List<TvData.Movie> out = new ArrayList<>();
		for (TvData.Movie m : data.movies) {
			if (!genres.isEmpty() && !genres.contains((long) m.genreId())) continue;
			if (!theaters.isEmpty() || !zips.isEmpty() || !dates.isEmpty()) {
				boolean shown = false;
				for (Object[] p : data.playTimes(m)) {
					TvData.Theater t = data.theater((Long) p[1]);
					shown |= (theaters.isEmpty() || theaters.contains(t.id()))
							&& (zips.isEmpty() || zips.contains(Long.parseLong(t.zip())))
							&& (dates.isEmpty() || dates.contains(((String) p[0]).substring(0, 10)));
				}
				if (!shown) continue;
			}
			if (!keyword.isBlank() && !TvServer.matches(keyword, m.title() + (inText ? " " + m.text() + " " + m.actors() : ""))) continue;
			out.add(m);
		}
		Comparator<TvData.Movie> order = "start".equals(in.get("orderBy"))
				? Comparator.comparingInt(TvData.Movie::start).reversed()
				: Comparator.comparing(TvData.Movie::title);
		out.sort(order);
		Long start = Json.toLong(in.get("limitStart")), limit = Json.toLong(in.get("limit"));
		int from = (int) Math.max(0, Math.min(out.size(), start == null ? 0 : start));
		int to = (int) Math.min(out.size(), from + (limit == null || limit <= 0 ? 50 : limit));
		return new ArrayList<>(out.subList(from, to));
	}

	private TvServer.Resp movieList(TvServer.Req req, List<TvData.Movie> movies) {
		List<Object> items = new ArrayList<>();
		for (TvData.Movie m : movies) items.add(movieJson(m, false));
		return TvServer.json(Json.obj("items", items));
	}

	Map<String, Object> movieJson(TvData.Movie m, boolean full) {
		Map<String, Object> json = Json.obj("id", m.id(), "title", m.title(), "genreId", m.genreId(), "country", m.country(),
				"year", m.year(), "rating", m.tip() ? 3 : 2, "pic", "img/cinema/" + m.slug() + ".png",
				"poster", "img/cinema/" + m.slug() + "_poster.png", "ageRating", m.ageRating(),
				"isTip", m.tip(), "isNew", m.start() <= 0 && m.start() > -7, "start", data.today().plusDays(m.start()).toString());
		if (!full) return json;
		json.put("text", m.text());
		json.put("directors", m.directors());
		json.put("actors", m.actors());
		json.put("apaId", "apa-" + m.slug());
		json.put("images", List.of("img/cinema/" + m.slug() + "_1.png", "img/cinema/" + m.slug() + "_2.png"));
		Map<String, List<Object>> versions = new LinkedHashMap<>();
		for (Object[] p : data.playTimes(m)) {
			versions.computeIfAbsent(p[2] + "/" + p[3], k -> new ArrayList<>()).add(Json.obj("dateTime", p[0], "theaterId", p[1]));
		}
		List<Object> list = new ArrayList<>();
		versions.forEach((key, times) -> list.add(Json.obj("movieId", m.id(), "is3D", key.startsWith("true"),
				"isOV", key.endsWith("true"), "playtimes", times)));
		json.put("versions", list);
		return json;
	}

	private TvServer.Resp playTimes(TvServer.Req req) {
		Map<String, Object> in = req.json("data");
		List<Long> theaters = in == null ? List.of() : Json.longs(in.get("theater"));
		List<Object> out = new ArrayList<>();
		for (TvData.Movie m : data.movies) {
			for (Object[] p : data.playTimes(m)) {
				if (theaters.isEmpty() || theaters.contains((Long) p[1])) {
					out.add(Json.obj("id", m.id(), "theaterId", p[1], "dateTime", p[0], "is3D", p[2], "isOV", p[3], "title", m.title()));
				}
			}
		}
		return TvServer.json(out);
	}

	private TvServer.Resp cinemaRemember(TvServer.Req req) {
		TvData.User user = server.sessionUser(req);
		if (user == null) return TvServer.json(Json.obj("state", "failed", "msg", "Bitte zuerst anmelden."));
		Long id = Json.toLong(req.param("id"));
		String action = req.param("action");
		synchronized (user.cinemaWatchlist) {
			if ("add".equals(action)) {
				if (id == null || data.movie(id) == null) return TvServer.json(Json.obj("state", "failed", "msg", "Film nicht gefunden."));
				if (!user.cinemaWatchlist.contains(id)) user.cinemaWatchlist.add(id);
			} else if ("remove".equals(action)) {
				user.cinemaWatchlist.remove(id);
			} else {
				return TvServer.json(Json.obj("state", "failed", "msg", "Unbekannte Aktion."));
			}
		}
		return TvServer.json(Json.obj("state", "okay", "msg", "add".equals(action) ? "Der Film wurde gemerkt." : "Der Film wurde entfernt.",
				"cinemaWatchlist", new ArrayList<>(user.cinemaWatchlist)));
	}

	// ---------------------------------------------------------------------------------------------
	// pages

	/** Search results from now on as links the app's web view catches (pit://showDetails/<id>/<time>). */
	private TvServer.Resp searchPage(TvServer.Req req) {
		String title = req.param("title"), text = req.param("longText"), person = req.param("person");
		Long group = Json.toLong(req.param("stationType"));
		List<Long> channels = new ArrayList<>();
		for (TvData.Group g : data.groups) {
			if (group != null && g.id() == group) for (int c : g.channels()) channels.add((long) c);
		}
		StringBuilder sb = new StringBuilder("<ul>");
		int hits = 0;
		for (TvData.Broadcast b : data.schedule) {
			if (b.end() <= TvServer.now() || (!channels.isEmpty() && !channels.contains((long) b.channel()))) continue;
			TvData.Show s = b.show();
			if (title != null && !TvServer.matches(title, s.title())) continue;
			if (text != null && !TvServer.matches(text, s.text())) continue;
			if (person != null && !TvServer.matches(person, s.director() + " " + s.actors())) continue;
			if (title == null && text == null && person == null) continue;
			hits++;
			sb.append("<li><a href=\"pit://showDetails/").append(b.id()).append('/').append(b.start()).append("\">")
					.append(TvServer.escape(s.title())).append("</a> ").append(TvServer.escape(data.channel(b.channel()).name()))
					.append(", ").append(TvServer.clock(b.start())).append(" Uhr</li>");
		}
		return TvServer.html(200, hits + " Treffer", sb.append("</ul>").toString());
	}

	private TvServer.Resp tvPlanerPage(TvServer.Req req) {
		TvData.User user = server.sessionUser(req);
		if (user == null) return TvServer.html(200, "TV-Planer", "<p>Bitte anmelden, um die Merkliste zu sehen.</p>");
		StringBuilder sb = new StringBuilder("<ul>");
		for (Long id : new ArrayList<>(user.watchlist)) {
			TvData.Broadcast b = data.broadcastById.get(id);
			if (b == null) continue;
			sb.append("<li><a href=\"pit://showDetails/").append(b.id()).append('/').append(b.start()).append("\">")
					.append(TvServer.escape(b.show().title())).append("</a> ").append(TvServer.clock(b.start())).append(" Uhr</li>");
		}
		return TvServer.html(200, "TV-Planer", sb.append("</ul>").toString());
	}

	/** /kino/<id>: a movie page. */
	TvServer.Resp moviePage(TvServer.Req req) {
		Long id = Json.toLong(req.path.substring("/kino/".length()));
		TvData.Movie m = id == null ? null : data.movie(id);
		if (m == null) return TvServer.html(404, "Film nicht gefunden", "");
		return TvServer.html(200, m.title(), "<p>" + TvServer.escape(m.text()) + "</p><p>Kinostart: "
				+ data.today().plusDays(m.start()) + "</p>");
	}
}
