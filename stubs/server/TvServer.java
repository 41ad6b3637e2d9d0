/*
 * Stands in for the app's own server, which is not part of this tree: a small working replacement on
 * the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It answers the requests of both
 * generations of the app from its own small data set (TvData), in the JSON shapes the app's parsers
 * read; nothing is canned, every answer is computed from the request and the data.
 *
 * Start: TvServer.start() (port from the system property "tvserver.port", else the environment
 * variable TVSERVER_PORT, else 0 = any free port), TvServer.start(port), or the main method
 * (java server.TvServer [port]). port() / baseUrl() give the bound port and base URL, stop() ends it.
 *
 * URL layout. Base: http://127.0.0.1:<port>/tv . The app's string user_agent_url_format (and
 * user_agent_url_format_dev) is "http://127.0.0.1:<port>/tv%s" and each user_agent_uri_* / url_*
 * string holds the path below, with its leading "/" (user_agent_uri_api = "/api/"). Why "/tv": the
 * main generation builds the app-data URL by appending "/appdata" to the root "<format of "/">",
 * which gives "//appdata" after a bare host; the JDK server reads such a request path as a host
 * name and rejects it, while "/tv//appdata" is a plain path. The "/tv" segment is optional here,
 * runs of "/" count as one, and a trailing "/" is dropped, so "/tv//appdata", "/tv/appdata" and
 * "/appdata" are the same. GET and POST are both taken everywhere; parameters come from the query
 * string and from a form body (application/x-www-form-urlencoded); "data" and "params" hold JSON,
 * and a parameter not given on its own is also looked up in the "data" JSON (the old generation
 * wraps username, password, action, id, ... so). The session is the cookie named by the login
 * answer (sessionName "tvsession"), also set with Set-Cookie.
 *
 *   /appdata                  (user_agent_uri_appdata)  any query (app information) -> app data
 *   /login                    POST username, password -> {state:"okay", sessionName, session, lifetime, msg}
 *                             or {state:"failed", msg}
 *   /logout                   ends the session -> {state:"ok"}
 *   /register                 POST username, password, email -> {state:"ok"|"failed", msg}
 *   /usersettings             GET: {state, user, watchlist, searchtypes, onDemandWatchlist, cinemaWatchlist};
 *                             POST data={"user":{..}} | {"searchtypes":[..]} | {"watchlist":[ids],
 *                             "onDemandWatchlist":[ids]} saves, then answers the same
 *   /remember                 POST action=add|remove, id=<broadcast id> -> {state, msg, watchlist}
 *   /quizzes                  -> [quiz..]
 *   /load_quiz_answers        POST data={"quizId"} -> {answers:[{questionId, answerId}], disclaimer}
 *   /save_quiz_answers        POST data={"quizId", "disclaimer"?, "answers":[..]} -> {state, msg}
 *   /onDemandData             -> {imageServer, providerBasePath, providers, offerTypes, languages,
 *                             filters, genres, sortFields, resolutions}
 *   /onDemandHighlights       -> {items} (tips)
 *   /onDemandNewItems         -> {items} (new)
 *   /onDemandItems            data={"ids":[..]} or a filter {resolutions, offerTypes, languages,
 *                             providers, genres, filters, keyword, searchInText, orderBy, limit,
 *                             limitStart} -> {items}
 *   /onDemandDetails          data={"id":"<id>"} -> one item
 *   /onDemandRemember         action=add|remove, id -> {state, msg, onDemandWatchlist}
 *   /broadcastdata_onair      data={"date", "channels":[..]} (+ "genre" | "searchTitle" |
 *                             "searchPerson" | "searchText" | "searchAll") -> [{id, broadcasts:[..]}]
 *   /broadcastdata_by_day     data={"channel"} -> [[broadcasts of the channel, all days]]
 *   /tablet_broadcast_details data={"broadcasts":[ids]} -> [broadcast.. (full)]
 *   /highlights_full          format=json -> [tips from today on]
 *   /api/putOrganizerMessage.json (user_agent_uri_api = "/api/") params={"action", "token", "times"}
 *                             -> {state:"ok"}
 *   /img/...                  plain placeholder PNG for any name (channel, genre, broadcast,
 *                             on-demand, provider, quiz, cinema, news images)
 *   /agb /privacy /impressum /faq /quiz_disclaimer /lostpassword   HTML pages (user_agent_uri_agb,
 *                             user_agent_uri_privacy, user_agent_uri_impressum, user_agent_uri_faq,
 *                             url_quiz_disclaimer, url_lostpassword)
 *   /sendung/<id>  /ondemand/<id>   HTML pages of a broadcast / on-demand item (share links:
 *                             user_agent_url_broadcast_detail_share = base + "/sendung/",
 *                             user_agent_url_on_demand_detail_share = base + "/ondemand/")
 *   user_agent_qs_epgdata: "" (the app data names no epgDataUrl, so EPG requests use the base).
 *   user_agent_apa_poster_url_format: base + "/img/apa/%s.png" (the stream formats name no file
 *   here; the player is a stand-in).
 * The old generation's paths are listed in OldApi.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class TvServer {

	public static final String PORT_PROPERTY = "tvserver.port";
	public static final String PORT_ENV = "TVSERVER_PORT";
	/** Optional first path segment: the app's root URL lies below it (see the URL layout). */
	static final String PREFIX = "/tv";
	static final String SESSION_COOKIE = "tvsession";
	static final int SESSION_LIFETIME = 3600;
	static final int WATCH_LIST_LIMIT = 100;

	/** One request: method, normalized path, query + form parameters, cookies and the base URL. */
	static final class Req {
		String method;
		String path;
		final Map<String, String> params = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		String base;

		/** A parameter of the query or form, else the same key in the JSON of "data" (the old generation wraps its fields so). */
		String param(String name) {
			String value = params.get(name);
			if (value == null) {
				Map<String, Object> data = json("data");
				if (data != null && data.get(name) != null) value = data.get(name).toString();
			}
			return value;
		}

		/** The JSON object in parameter name; null when absent or broken. */
		Map<String, Object> json(String name) {
			return Json.parseObject(params.get(name));
		}
	}

	/** One answer. */
	static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	interface Handler {
		Resp handle(Req req) throws Exception;
	}

	final TvData data;
	private final HttpServer http;
	private final ExecutorService executor;
	final Map<String, Handler> routes = new HashMap<>();
	private final OldApi oldApi;
	/** session token -> user name */
	final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** organizer token -> reminder times */
	final Map<String, Set<Long>> organizerTimes = new ConcurrentHashMap<>();

	private TvServer(int port) throws IOException {
		data = new TvData(System.currentTimeMillis());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "tvserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::exchange);
		addRoutes();
		oldApi = new OldApi(this);
		oldApi.addRoutes();
	}

	/** Starts on the port of the setting (system property tvserver.port, env TVSERVER_PORT, else 0). */
	public static TvServer start() throws IOException {
		String port = System.getProperty(PORT_PROPERTY);
		if (port == null || port.isBlank()) port = System.getenv(PORT_ENV);
		return start(port == null || port.isBlank() ? 0 : Integer.parseInt(port.trim()));
	}

	/** Starts on port (0 = any free port) of 127.0.0.1. */
	public static TvServer start(int port) throws IOException {
		TvServer server = new TvServer(port);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) System.setProperty(PORT_PROPERTY, args[0]);
		TvServer server = start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("TvServer listening on " + server.baseUrl() + "/");
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP plumbing

	private void exchange(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req req = read(ex);
			Handler handler = routes.get(req.path);
			if (handler == null) handler = prefixRoute(req.path);
			resp = handler != null ? handler.handle(req) : html(404, "Nicht gefunden", "<p>Diese Seite gibt es nicht.</p>");
		} catch (Exception e) {
			resp = json(500, Json.obj("state", "failed", "msg", "Serverfehler: " + e));
		}
		resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
		ex.getResponseHeaders().set("Content-Type", resp.type);
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(resp.body);
		}
	}

	private Handler prefixRoute(String path) {
		if (path.startsWith("/img/")) return this::image;
		if (path.startsWith("/sendung/")) return this::broadcastPage;
		if (path.startsWith("/ondemand/")) return this::onDemandPage;
		if (path.startsWith("/kino/")) return oldApi::moviePage;
		return null;
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req req = new Req();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
		req.path = URLDecoder.decode(req.path, StandardCharsets.UTF_8);
		if (req.path.equals(PREFIX) || req.path.startsWith(PREFIX + "/")) req.path = req.path.substring(PREFIX.length());
		if (req.path.length() > 1 && req.path.endsWith("/")) req.path = req.path.substring(0, req.path.length() - 1);
		parseForm(ex.getRequestURI().getRawQuery(), req.params);
		if (!"GET".equals(req.method) && !"HEAD".equals(req.method)) {
			try (InputStream in = ex.getRequestBody()) {
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type == null || type.contains("x-www-form-urlencoded")) parseForm(body, req.params);
			}
		}
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) req.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		req.base = "http://" + (host != null && !host.isBlank() ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
		return req;
	}

	static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.put(key, value);
		}
	}

	static Resp json(int status, Object value) {
		return new Resp(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	static Resp json(Object value) {
		return json(200, value);
	}

	static Resp state(boolean ok, String msg) {
		return json(Json.obj("state", ok ? "ok" : "failed", "msg", msg));
	}

	static Resp html(int status, String title, String body) {
		String page = "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + escape(title)
				+ "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
		return new Resp(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The user of the request's session cookie, or null. */
	TvData.User sessionUser(Req req) {
		String token = req.cookies.get(SESSION_COOKIE);
		String name = token == null ? null : sessions.get(token);
		return name == null ? null : data.user(name);
	}

	// ---------------------------------------------------------------------------------------------
	// routes of the main generation

	private void addRoutes() {
		routes.put("/appdata", this::appData);
		routes.put("/login", this::login);
		routes.put("/logout", this::logout);
		routes.put("/register", this::register);
		routes.put("/usersettings", this::userSettings);
		routes.put("/remember", this::remember);
		routes.put("/quizzes", req -> json(quizzes(req.base)));
		routes.put("/load_quiz_answers", this::loadQuizAnswers);
		routes.put("/save_quiz_answers", this::saveQuizAnswers);
		routes.put("/onDemandData", this::onDemandData);
		routes.put("/onDemandHighlights", req -> onDemandList(req, item -> item.tip()));
		routes.put("/onDemandNewItems", req -> onDemandList(req, item -> item.isNew()));
		routes.put("/onDemandItems", this::onDemandItems);
		routes.put("/onDemandDetails", this::onDemandDetails);
		routes.put("/onDemandRemember", this::onDemandRemember);
		routes.put("/broadcastdata_onair", this::onAir);
		routes.put("/broadcastdata_by_day", this::byDay);
		routes.put("/tablet_broadcast_details", this::broadcastDetails);
		routes.put("/highlights_full", req -> json(highlights(req.base, TvData.dayStart(now()))));
		routes.put("/api/putOrganizerMessage.json", this::organizerMessage);
		routes.put("/agb", req -> html(200, "Allgemeine Geschäftsbedingungen",
				"<p>Die Nutzung des TV-Programms ist kostenlos. Für Inhalte der Anbieter gelten deren Bedingungen.</p>"));
		routes.put("/privacy", req -> html(200, "Datenschutz",
				"<p>Wir speichern nur die Daten, die für Anmeldung, Merkliste und Gewinnspiele nötig sind.</p>"));
		routes.put("/impressum", req -> html(200, "Impressum", "<p>Testserver auf 127.0.0.1. Kein Angebot im Internet.</p>"));
		routes.put("/faq", req -> html(200, "Häufige Fragen",
				"<h2 id=\"abo\">Abo</h2><p>Ein Abo entfernt die Werbung. Es wird über den Play Store abgeschlossen.</p>"
				+ "<h2 id=\"login\">Anmeldung</h2><p>Mit einem Konto werden Merkliste und Sender auf allen Geräten abgeglichen.</p>"));
		routes.put("/quiz_disclaimer", req -> html(200, "Teilnahmebedingungen Gewinnspiel",
				"<p>Teilnahme ab dem angegebenen Mindestalter, einmal pro Konto. Der Rechtsweg ist ausgeschlossen.</p>"));
		routes.put("/lostpassword", this::lostPassword);
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/** HH:mm of a time (epoch seconds) in the app's time zone. */
	static String clock(int time) {
		return java.time.Instant.ofEpochSecond(time).atZone(TvData.ZONE).format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	private Resp appData(Req req) {
		List<Object> genres = new ArrayList<>();
		for (TvData.Genre g : data.genres) {
			genres.add(Json.obj("id", g.id(), "name", g.name(), "img", g.img() + ".png", "imgActive", g.img() + "_active.png", "modified", 0));
		}
		List<Object> channels = new ArrayList<>();
		for (TvData.Channel c : data.channels) {
			channels.add(Json.obj("id", c.id(), "name", c.name(), "img", c.img() + ".png", "imgActive", c.img() + "_active.png", "modified", 0));
		}
		List<Object> groups = new ArrayList<>();
		for (TvData.Group g : data.groups) {
			groups.add(Json.obj("id", g.id(), "name", g.name(), "channels", g.channels()));
		}
		Map<String, Object> answer = Json.obj("imageServer", req.base, "channelBasePath", "/img/channel/",
				"genreBasePath", "/img/genre/", "genres", genres, "channels", channels, "searchtypes", groups);
		// read by the old generation only
		answer.put("channelsPerRequest", data.channels.size());
		answer.put("watchItemLimit", WATCH_LIST_LIMIT);
		answer.put("pastcalendardays", TvData.DAYS_BEFORE);
		answer.put("coupon", Boolean.TRUE);
		// on, as the main generation's Remote Config default (PIT_show_rating_popup) has it
		answer.put("ratePopup", Boolean.TRUE);
		return json(answer);
	}

	private Resp login(Req req) {
		String username = req.param("username"), password = req.param("password");
		if (username == null || username.isBlank() || password == null || password.isEmpty()) {
			return json(Json.obj("state", "failed", "msg", "Bitte Benutzername und Passwort angeben."));
		}
		TvData.User user = data.user(username);
		if (user == null || !user.password.equals(password)) {
			return json(Json.obj("state", "failed", "msg", "Benutzername oder Passwort ist falsch."));
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, TvData.key(user.name));
		Resp resp = json(Json.obj("state", "okay", "sessionName", SESSION_COOKIE, "session", token,
				"lifetime", SESSION_LIFETIME, "msg", "Willkommen, " + user.name + "!"));
		resp.headers.put("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=" + SESSION_LIFETIME);
		return resp;
	}

	private Resp logout(Req req) {
		String token = req.cookies.get(SESSION_COOKIE);
		boolean known = token != null && sessions.remove(token) != null;
		return state(true, known ? "Abgemeldet." : "Keine Sitzung.");
	}

	private Resp register(Req req) {
		String username = req.param("username"), password = req.param("password"), email = req.param("email");
		String error = null;
		if (username == null || username.trim().length() < 3) error = "Der Benutzername muss mindestens 3 Zeichen lang sein.";
		else if (password == null || password.length() < 6) error = "Das Passwort muss mindestens 6 Zeichen lang sein.";
		else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error = "Bitte eine gültige E-Mail-Adresse angeben.";
		else if (data.users.putIfAbsent(TvData.key(username), new TvData.User(username.trim(), password, email.trim())) != null) {
			error = "Der Benutzername ist bereits vergeben.";
		}
		return error != null ? state(false, error) : state(true, "Registrierung erfolgreich. Du kannst Dich jetzt anmelden.");
	}

	private Resp userSettings(Req req) {
		TvData.User user = sessionUser(req);
		if (user == null) return json(Json.obj("state", "failed", "msg", "Nicht angemeldet."));
		String raw = req.param("data");
		if (raw != null) {
			Map<String, Object> in = Json.parseObject(raw);
			if (in == null) return json(Json.obj("state", "failed", "msg", "Ungültige Daten."));
			String error = saveSettings(user, in);
			if (error != null) return json(Json.obj("state", "failed", "msg", error));
		}
		return json(settingsOf(user, req.base));
	}

	/** Applies one save request; returns an error text or null. */
	@SuppressWarnings("unchecked")
	private String saveSettings(TvData.User user, Map<String, Object> in) {
		if (in.get("user") instanceof Map) {
			Map<String, Object> profile = (Map<String, Object>) in.get("user");
			Object email = profile.get("email");
			if (email != null && !email.toString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Bitte eine gültige E-Mail-Adresse angeben.";
			Object password = profile.get("password"), repeat = profile.get("passwordRepeat");
			if (password != null || repeat != null) {
				if (password == null || !password.equals(repeat)) return "Die Passwörter stimmen nicht überein.";
				if (password.toString().length() < 6) return "Das Passwort muss mindestens 6 Zeichen lang sein.";
			}
			synchronized (user) {
				for (String key : List.of("email", "firstName", "lastName", "birthday", "address", "zip", "city", "phone", "salutation", "isMale")) {
					if (profile.get(key) != null) user.profile.put(key, profile.get(key).toString().trim());
					else user.profile.remove(key);
				}
				user.profile.put("hasPrivacyNoticeAccepted", Boolean.TRUE.equals(profile.get("hasPrivacyNoticeAccepted")));
				if (password != null) user.password = password.toString();
			}
		}
		if (in.get("searchtypes") instanceof List) {
			List<Object> groups = new ArrayList<>();
			for (Object o : (List<Object>) in.get("searchtypes")) {
				if (!(o instanceof Map) || Json.toLong(((Map<String, Object>) o).get("id")) == null
						|| ((Map<String, Object>) o).get("name") == null) return "Ungültige Senderliste.";
				Map<String, Object> g = (Map<String, Object>) o;
				List<Long> ids = new ArrayList<>();
				for (Long id : Json.longs(g.get("channels"))) {
					if (data.channel(id.intValue()) != null && !ids.contains(id)) ids.add(id);
				}
				groups.add(Json.obj("id", Json.toLong(g.get("id")), "name", g.get("name").toString(), "channels", ids));
			}
			user.channelGroups = groups;
		}
		merge(user.watchlist, Json.longs(in.get("watchlist")), id -> data.broadcastById.containsKey(id));
		merge(user.onDemandWatchlist, Json.longs(in.get("onDemandWatchlist")), id -> data.onDemandItem(id) != null);
		merge(user.cinemaWatchlist, Json.longs(in.get("cinemaWatchlist")), id -> data.movie(id) != null);
		return null;
	}

	private static void merge(List<Long> list, List<Long> ids, java.util.function.LongPredicate known) {
		synchronized (list) {
			for (Long id : ids) {
				if (known.test(id) && !list.contains(id) && list.size() < WATCH_LIST_LIMIT) list.add(id);
			}
		}
	}

	Map<String, Object> settingsOf(TvData.User user, String base) {
		Map<String, Object> profile;
		synchronized (user) {
			profile = new LinkedHashMap<>(user.profile);
		}
		return Json.obj("state", "okay", "user", profile, "watchlist", watchItems(user, base),
				"searchtypes", user.channelGroups, "onDemandWatchlist", new ArrayList<>(user.onDemandWatchlist),
				"cinemaWatchlist", new ArrayList<>(user.cinemaWatchlist));
	}

	private List<Object> watchItems(TvData.User user, String base) {
		List<Object> list = new ArrayList<>();
		for (Long id : new ArrayList<>(user.watchlist)) {
			TvData.Broadcast b = data.broadcastById.get(id);
			if (b == null) continue;
			list.add(Json.obj("id", b.id(), "title", b.show().title(), "startTime", b.start(), "duration", b.minutes(),
					"channelId", b.channel(), "channelName", data.channel(b.channel()).name(), "imageUrl", image(base, b)));
		}
		return list;
	}

	private Resp remember(Req req) {
		TvData.User user = sessionUser(req);
		if (user == null) return json(Json.obj("state", "failed", "msg", "Bitte zuerst anmelden."));
		Long id = Json.toLong(req.param("id"));
		String action = req.param("action");
		String msg;
		synchronized (user.watchlist) {
			if ("add".equals(action)) {
				if (id == null || !data.broadcastById.containsKey(id)) return json(Json.obj("state", "failed", "msg", "Sendung nicht gefunden."));
				if (user.watchlist.contains(id)) msg = "Die Sendung ist schon gemerkt.";
				else if (user.watchlist.size() >= WATCH_LIST_LIMIT) return json(Json.obj("state", "failed", "msg", "Die Merkliste ist voll."));
				else {
					user.watchlist.add(id);
					msg = "Die Sendung wurde gemerkt.";
				}
			} else if ("remove".equals(action)) {
				msg = user.watchlist.remove(id) ? "Die Sendung wurde entfernt." : "Die Sendung war nicht gemerkt.";
			} else {
				return json(Json.obj("state", "failed", "msg", "Unbekannte Aktion."));
			}
		}
		return json(Json.obj("state", "okay", "msg", msg, "watchlist", watchItems(user, req.base)));
	}

	// ---------------------------------------------------------------------------------------------
	// quizzes

	/** The two quizzes: open from a week ago for three weeks. */
	List<Object> quizzes(String base) {
		int from = data.todayStart - 7 * 86400, to = data.todayStart + 21 * 86400;
		return List.of(
				quiz(base, 1, "Das große Film-Quiz", "Drei Fragen rund um den Film", 0, 2, from, to,
						new String[][] {
								{"Wie heißt der Preis der Filmfestspiele von Berlin?", "Goldener Bär", "Goldene Palme", "Goldener Löwe"},
								{"Wer führt bei einem Film Regie?", "Der Regisseur", "Der Kameramann", "Der Produzent"},
								{"Wie viele Bilder pro Sekunde zeigt ein Kinofilm üblicherweise?", "24", "12", "60"}}),
				quiz(base, 2, "Serien-Gewinnspiel", "Für Serienfans ab 18", 18, 3, from, to,
						new String[][] {
								{"Wie heißt eine Folge einer Serie noch?", "Episode", "Akt", "Szene"},
								{"Was ist ein Cliffhanger?", "Ein offenes Ende", "Ein Vorspann", "Eine Wiederholung"},
								{"Wie nennt man eine Gruppe von Folgen?", "Staffel", "Kapitel", "Band"}}));
	}

	private static Map<String, Object> quiz(String base, int id, String title, String subTitle, int minimumAge, int minimumCorrect,
			int startDate, int endDate, String[][] questions) {
		List<Object> qs = new ArrayList<>();
		for (int q = 0; q < questions.length; q++) {
			List<Object> answers = new ArrayList<>();
			for (int a = 1; a < questions[q].length; a++) {
				// the first answer given is the right one; the order shown moves it around
				answers.add(Json.obj("id", answerId(id, q, a), "order", Math.floorMod(a + q, questions[q].length - 1) + 1,
						"text", questions[q][a], "isCorrect", a == 1));
			}
			qs.add(Json.obj("id", id * 100 + q + 1, "order", q + 1, "text", questions[q][0], "answers", answers));
		}
		List<Object> grades = new ArrayList<>();
		for (int g = 0; g <= questions.length; g++) {
			grades.add(Json.obj("grade", g, "content", g >= minimumCorrect
					? "Super! " + g + " richtige Antworten – Du nimmst an der Verlosung teil."
					: g + " richtige Antworten – leider zu wenige für die Verlosung."));
		}
		return Json.obj("id", id, "minimumAge", minimumAge, "minimumCorrect", minimumCorrect, "startDate", startDate,
				"endDate", endDate, "image", base + "/img/quiz/" + id + ".png", "title", title, "subTitle", subTitle,
				"questionsContent", "Beantworte alle Fragen.", "content", "Mitmachen und gewinnen: " + subTitle + ".",
				"disclaimerContent", "Ich akzeptiere die Teilnahmebedingungen.", "questions", qs, "grades", grades);
	}

	private static int answerId(int quiz, int question, int answer) {
		return quiz * 1000 + (question + 1) * 10 + answer;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> quizById(String base, long id) {
		for (Object q : quizzes(base)) {
			if (((Number) ((Map<String, Object>) q).get("id")).longValue() == id) return (Map<String, Object>) q;
		}
		return null;
	}

	private Resp loadQuizAnswers(Req req) {
		TvData.User user = sessionUser(req);
		if (user == null) return json(401, Json.obj("state", "failed", "msg", "Nicht angemeldet."));
		Map<String, Object> in = req.json("data");
		Long quizId = in == null ? null : Json.toLong(in.get("quizId"));
		if (quizId == null || quizById(req.base, quizId) == null) return json(404, Json.obj("state", "failed", "msg", "Gewinnspiel nicht gefunden."));
		List<Object> answers = new ArrayList<>();
		user.quizAnswers.getOrDefault(quizId.intValue(), Map.of())
				.forEach((q, a) -> answers.add(Json.obj("questionId", q, "answerId", a)));
		return json(Json.obj("answers", answers, "disclaimer", user.quizDisclaimer.getOrDefault(quizId.intValue(), false)));
	}

	@SuppressWarnings("unchecked")
	private Resp saveQuizAnswers(Req req) {
		TvData.User user = sessionUser(req);
		if (user == null) return state(false, "Bitte zuerst anmelden.");
		Map<String, Object> in = req.json("data");
		Long quizId = in == null ? null : Json.toLong(in.get("quizId"));
		Map<String, Object> quiz = quizId == null ? null : quizById(req.base, quizId);
		if (quiz == null) return state(false, "Gewinnspiel nicht gefunden.");
		int now = now();
		if (now < ((Number) quiz.get("startDate")).intValue() || now >= ((Number) quiz.get("endDate")).intValue()) {
			return state(false, "Das Gewinnspiel ist nicht geöffnet.");
		}
		boolean disclaimer = Boolean.TRUE.equals(in.get("disclaimer")) || user.quizDisclaimer.getOrDefault(quizId.intValue(), false);
		if (!disclaimer) return state(false, "Bitte die Teilnahmebedingungen akzeptieren.");
		if (!(in.get("answers") instanceof List) || ((List<Object>) in.get("answers")).isEmpty()) {
			// the old generation sends the accepted terms first, without answers
			user.quizDisclaimer.put(quizId.intValue(), true);
			return state(true, "Teilnahmebedingungen akzeptiert.");
		}
		int minimumAge = ((Number) quiz.get("minimumAge")).intValue();
		if (minimumAge > 0 && age(user) < minimumAge) return state(false, "Teilnahme erst ab " + minimumAge + " Jahren.");
		Map<Integer, Integer> given = new HashMap<>();
		for (Object o : (List<Object>) in.get("answers")) {
			if (!(o instanceof Map)) continue;
			Long q = Json.toLong(((Map<String, Object>) o).get("questionId")), a = Json.toLong(((Map<String, Object>) o).get("answerId"));
			if (q != null && a != null) given.put(q.intValue(), a.intValue());
		}
		int correct = 0;
		List<Object> questions = (List<Object>) quiz.get("questions");
		for (Object qo : questions) {
			Map<String, Object> question = (Map<String, Object>) qo;
			Integer answer = given.get(((Number) question.get("id")).intValue());
			Map<String, Object> chosen = null;
			for (Object ao : (List<Object>) question.get("answers")) {
				if (answer != null && ((Number) ((Map<String, Object>) ao).get("id")).intValue() == answer) chosen = (Map<String, Object>) ao;
			}
			if (chosen == null) return state(false, "Bitte alle Fragen beantworten.");
			if (Boolean.TRUE.equals(chosen.get("isCorrect"))) correct++;
		}
		user.quizAnswers.put(quizId.intValue(), given);
		user.quizDisclaimer.put(quizId.intValue(), true);
		return state(true, "Vielen Dank! Du hast " + correct + " von " + questions.size() + " Fragen richtig beantwortet.");
	}

	/** Age in years from the profile birthday (dd.MM.yyyy); -1 when unknown. */
	static int age(TvData.User user) {
		Object birthday = user.profile.get("birthday");
		try {
			LocalDate date = LocalDate.parse(String.valueOf(birthday).trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			return Period.between(date, LocalDate.now(TvData.ZONE)).getYears();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// on demand

	private Resp onDemandData(Req req) {
		List<Object> providers = new ArrayList<>();
		for (Object[] p : TvData.PROVIDERS) providers.add(Json.obj("id", p[0], "name", p[1], "logo", p[2]));
		List<Object> genres = new ArrayList<>();
		for (Object[] g : TvData.ON_DEMAND_GENRES) genres.add(Json.obj("id", g[0], "name", g[1], "typeId", g[2]));
		// image paths are relative without a leading "/": the app appends them to this server path
		return json(Json.obj("imageServer", req.base + "/", "providerBasePath", "img/provider", "providers", providers,
				"offerTypes", List.of(Json.obj("id", "stream", "name", "Streamen"), Json.obj("id", "rent", "name", "Leihen"),
						Json.obj("id", "buy", "name", "Kaufen")),
				"languages", List.of(Json.obj("id", "de", "name", "Deutsch"), Json.obj("id", "en", "name", "Englisch")),
				"filters", List.of(Json.obj("id", 1, "name", "Filme"), Json.obj("id", 2, "name", "Serien")),
				"genres", genres,
				"sortFields", List.of(Json.obj("id", "title", "name", "Titel"), Json.obj("id", "year", "name", "Jahr"),
						Json.obj("id", "rating", "name", "Bewertung")),
				"resolutions", List.of(Json.obj("id", "SD", "name", "SD"), Json.obj("id", "HD", "name", "HD"),
						Json.obj("id", "UHD", "name", "4K"))));
	}

	private Resp onDemandList(Req req, java.util.function.Predicate<TvData.OnDemandItem> which) {
		List<Object> items = new ArrayList<>();
		for (TvData.OnDemandItem item : data.onDemandItems) {
			if (which.test(item)) items.add(onDemandJson(item, req.base, false));
		}
		return json(Json.obj("items", items));
	}

	private Resp onDemandItems(Req req) {
		Map<String, Object> in = req.json("data");
		if (in == null) in = new HashMap<>();
		List<Object> items = new ArrayList<>();
		for (TvData.OnDemandItem item : filterOnDemand(in)) items.add(onDemandJson(item, req.base, false));
		return json(Json.obj("items", items));
	}

	/** The items of a request: by "ids" in their order, else filtered, sorted and paged. */
	List<TvData.OnDemandItem> filterOnDemand(Map<String, Object> in) {
		List<TvData.OnDemandItem> out = new ArrayList<>();
		if (in.containsKey("ids")) {
			for (Long id : Json.longs(in.get("ids"))) {
				TvData.OnDemandItem item = data.onDemandItem(id);
				if (item != null && !out.contains(item)) out.add(item);
			}
			return out;
		}
		List<String> offerTypes = Json.strings(in.get("offerTypes")), languages = Json.strings(in.get("languages")),
				resolutions = Json.strings(in.get("resolutions"));
		List<Long> providers = Json.longs(in.get("providers")), genres = Json.longs(in.get("genres")),
				categories = Json.longs(in.get("filters"));
		String keyword = in.get("keyword") == null ? "" : in.get("keyword").toString();
		boolean inText = Boolean.TRUE.equals(in.get("searchInText"));
		for (TvData.OnDemandItem item : data.onDemandItems) {
			if (!offerTypes.isEmpty() && item.offers().stream().noneMatch(o -> offerTypes.contains((String) o[0]))) continue;
			if (!providers.isEmpty() && item.offers().stream().noneMatch(o -> providers.contains(((Integer) o[1]).longValue()))) continue;
			if (!languages.isEmpty() && item.languages().stream().noneMatch(languages::contains)) continue;
			if (!resolutions.isEmpty() && item.resolutions().stream().noneMatch(resolutions::contains)) continue;
			if (!genres.isEmpty() && !genres.contains((long) item.genreId())) continue;
			if (!categories.isEmpty() && !categories.contains((long) item.category())) continue;
			if (!keyword.isBlank() && !matches(keyword, item.title() + (inText ? " " + item.show().text() + " " + item.show().actors() : ""))) continue;
			out.add(item);
		}
		String orderBy = in.get("orderBy") == null ? "title" : in.get("orderBy").toString();
		Comparator<TvData.OnDemandItem> order = switch (orderBy) {
			case "year" -> Comparator.comparing((TvData.OnDemandItem i) -> i.show().year() == null ? "" : i.show().year()).reversed();
			case "rating" -> Comparator.comparingInt((TvData.OnDemandItem i) -> i.rating()).reversed();
			default -> Comparator.comparing((TvData.OnDemandItem i) -> i.title().toLowerCase(Locale.GERMAN));
		};
		out.sort(order.thenComparingLong(TvData.OnDemandItem::id));
		Long start = Json.toLong(in.get("limitStart")), limit = Json.toLong(in.get("limit"));
		int from = (int) Math.max(0, Math.min(out.size(), start == null ? 0 : start));
		int to = (int) Math.min(out.size(), from + (limit == null || limit <= 0 ? 50 : limit));
		return new ArrayList<>(out.subList(from, to));
	}

	/** True when every word of the query occurs in text (case and accents of the query kept simple). */
	static boolean matches(String query, String text) {
		String t = text.toLowerCase(Locale.GERMAN);
		for (String word : query.toLowerCase(Locale.GERMAN).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ")) {
			if (!word.isEmpty() && !t.contains(word)) return false;
		}
		return true;
	}

	Map<String, Object> onDemandJson(TvData.OnDemandItem item, String base, boolean full) {
		TvData.Show s = item.show();
		Map<String, List<Object>> offers = new LinkedHashMap<>();
		for (Object[] o : item.offers()) {
			offers.computeIfAbsent((String) o[0], k -> new ArrayList<>())
					.add(Json.obj("providerId", o[1], "link", base + "/ondemand/" + item.id() + "?provider=" + o[1], "price", o[2]));
		}
		Map<String, Object> offerJson = Json.obj("availableTypesCount", offers.size());
		offerJson.putAll(offers);
		Map<String, Object> m = Json.obj("id", item.id(), "title", item.title(), "pic", "img/ondemand/" + s.slug() + ".png",
				"genreId", item.genreId(), "genreTypeId", s.genre(), "country", s.country(),
				"year", s.year() == null ? null : Integer.valueOf(s.year()), "rating", item.rating(), "duration", item.duration(),
				"isTip", item.tip(), "isNew", item.isNew(), "isHdTv", item.resolutions().contains("HD") || item.resolutions().contains("UHD"),
				"offers", offerJson, "languages", item.languages(), "resolutions", item.resolutions());
		if (item.season() > 0) {
			m.put("season", item.season());
			m.put("episodeCnt", item.episodeCnt());
		}
		if (full) {
			m.put("text", s.text());
			if (s.director() != null) m.put("directors", s.director());
			if (s.actors() != null) m.put("actors", s.actors());
			m.put("ageRating", item.category() == 2 ? 12 : 6);
			if ("MOVIE".equals(s.kind())) m.put("apaId", "apa-" + s.slug());
			List<Object> ids = new ArrayList<>();
			for (TvData.Broadcast b : data.schedule) {
				if (b.show() == s && b.end() > now() && ids.size() < 10) ids.add(b.id());
			}
			m.put("broadcasts", ids);
		}
		return m;
	}

	private Resp onDemandDetails(Req req) {
		Map<String, Object> in = req.json("data");
		Long id = in == null ? null : Json.toLong(in.get("id"));
		TvData.OnDemandItem item = id == null ? null : data.onDemandItem(id);
		if (item == null) return json(404, Json.obj("state", "failed", "msg", "Titel nicht gefunden."));
		return json(onDemandJson(item, req.base, true));
	}

	private Resp onDemandRemember(Req req) {
		TvData.User user = sessionUser(req);
		if (user == null) return json(Json.obj("state", "failed", "msg", "Bitte zuerst anmelden."));
		Long id = Json.toLong(req.param("id"));
		String action = req.param("action");
		String msg;
		synchronized (user.onDemandWatchlist) {
			if ("add".equals(action)) {
				if (id == null || data.onDemandItem(id) == null) return json(Json.obj("state", "failed", "msg", "Titel nicht gefunden."));
				if (!user.onDemandWatchlist.contains(id) && user.onDemandWatchlist.size() >= WATCH_LIST_LIMIT) {
					return json(Json.obj("state", "failed", "msg", "Die Merkliste ist voll."));
				}
				if (!user.onDemandWatchlist.contains(id)) user.onDemandWatchlist.add(id);
				msg = "Der Titel wurde gemerkt.";
			} else if ("remove".equals(action)) {
				msg = user.onDemandWatchlist.remove(id) ? "Der Titel wurde entfernt." : "Der Titel war nicht gemerkt.";
			} else {
				return json(Json.obj("state", "failed", "msg", "Unbekannte Aktion."));
			}
		}
		return json(Json.obj("state", "okay", "msg", msg, "onDemandWatchlist", new ArrayList<>(user.onDemandWatchlist)));
	}

	// ---------------------------------------------------------------------------------------------
	// program data

	private Resp onAir(Req req) {
		Map<String, Object> in = req.json("data");
		if (in == null) return json(400, Json.obj("state", "failed", "msg", "data fehlt."));
		return json(onAir(in, req.base));
	}

	/** [{id, broadcasts}] per requested channel: the day, the genre or the search of the request. */
	List<Object> onAir(Map<String, Object> in, String base) {
		Long dateValue = Json.toLong(in.get("date"));
		int date = dateValue == null ? now() : dateValue.intValue();
		int day = TvData.dayStart(date);
		Long genre = Json.toLong(in.get("genre"));
		String[] search = null;
		for (String key : new String[] {"searchTitle", "searchPerson", "searchText", "searchAll"}) {
			if (in.get(key) != null && !in.get(key).toString().isBlank()) search = new String[] {key, in.get(key).toString()};
		}
		List<Object> out = new ArrayList<>();
		for (Long channelId : Json.longs(in.get("channels"))) {
			List<Object> broadcasts = new ArrayList<>();
			int channel = channelId.intValue();
			if (search != null) {
				for (TvData.Broadcast b : data.broadcasts(channel, date, Integer.MAX_VALUE)) {
					if (matches(search[1], searchText(b, search[0]))) broadcasts.add(broadcastJson(b, base, false));
				}
			} else {
				for (TvData.Broadcast b : data.broadcasts(channel, genre != null ? date : day, day + 86400)) {
					if (genre == null || b.show().genre() == genre) broadcasts.add(broadcastJson(b, base, false));
				}
			}
			out.add(Json.obj("id", channel, "broadcasts", broadcasts));
		}
		return out;
	}

	private static String searchText(TvData.Broadcast b, String key) {
		TvData.Show s = b.show();
		String title = s.title() + " " + (b.subTitle() == null ? "" : b.subTitle());
		String person = (s.director() == null ? "" : s.director()) + " " + (s.actors() == null ? "" : s.actors());
		return switch (key) {
			case "searchTitle" -> title;
			case "searchPerson" -> person;
			case "searchText" -> s.text();
			default -> title + " " + person + " " + s.text();
		};
	}

	private Resp byDay(Req req) {
		Map<String, Object> in = req.json("data");
		Long channel = in == null ? null : Json.toLong(in.get("channel"));
		if (channel == null) return json(400, Json.obj("state", "failed", "msg", "channel fehlt."));
		List<Object> broadcasts = new ArrayList<>();
		for (TvData.Broadcast b : data.broadcasts(channel.intValue(), 0, Integer.MAX_VALUE)) broadcasts.add(broadcastJson(b, req.base, false));
		return json(List.of(broadcasts));
	}

	private Resp broadcastDetails(Req req) {
		Map<String, Object> in = req.json("data");
		if (in == null) return json(400, Json.obj("state", "failed", "msg", "data fehlt."));
		List<Object> out = new ArrayList<>();
		for (Long id : Json.longs(in.get("broadcasts"))) {
			TvData.Broadcast b = data.broadcastById.get(id);
			if (b != null) out.add(broadcastJson(b, req.base, true));
		}
		return json(out);
	}

	/** Tips from the program day that starts at from on, in time order. */
	List<Object> highlights(String base, int from) {
		List<TvData.Broadcast> tips = new ArrayList<>();
		for (TvData.Broadcast b : data.schedule) {
			if (b.tip() && b.start() >= from) tips.add(b);
		}
		tips.sort(Comparator.comparingInt(TvData.Broadcast::start).thenComparingInt(TvData.Broadcast::channel));
		List<Object> out = new ArrayList<>();
		for (TvData.Broadcast b : tips) out.add(broadcastJson(b, base, true));
		return out;
	}

	static String image(String base, TvData.Broadcast b) {
		return base + "/img/broadcast/" + b.show().slug() + ".png";
	}

	Map<String, Object> broadcastJson(TvData.Broadcast b, String base, boolean full) {
		TvData.Show s = b.show();
		boolean movie = "MOVIE".equals(s.kind());
		Map<String, Object> m = Json.obj("id", b.id(), "n", b.channel(), "startTime", b.start(), "duration", b.minutes(),
				"title", s.title(), "subTitle", b.subTitle(), "t", data.genres.get(s.genre() - 1).name(), "m", List.of(s.genre()),
				"l", image(base, b), "isTip", b.tip() ? Boolean.TRUE : null, "k", movie ? 1 + Math.floorMod(s.slug().hashCode(), 3) : null);
		if (!full) return m;
		m.put("o", s.text());
		m.put("p", data.genres.get(s.genre() - 1).name() + (s.country() != null ? ", " + s.country() : "")
				+ (s.year() != null ? " " + s.year() : "") + ", " + b.minutes() + " Min.");
		m.put("q", s.director());
		m.put("r", s.actors());
		m.put("u", s.country());
		m.put("v", s.year());
		m.put("w", base + "/img/broadcast/" + s.slug() + "_detail.png");
		m.put("a", Boolean.TRUE);
		if (b.channel() == 1 || b.channel() == 2 || b.channel() == 6) m.put("i", Boolean.TRUE);
		if (movie) {
			int h = Math.abs(s.slug().hashCode());
			m.put("ratingLevel", 1 + h % 3);
			m.put("ratingFun", h % 4);
			m.put("ratingThrill", (h / 4) % 4);
			m.put("ratingAction", (h / 16) % 4);
			m.put("ratingErotic", (h / 64) % 2);
			m.put("apaId", "apa-" + s.slug());
			m.put("movieId", s.slug());
			// films have a picture gallery (old generation: /broadcastimages)
			m.put("x", Boolean.TRUE);
		}
		List<Object> rebroadcasts = followers(data.followers(b, true));
		m.put("rebroadcasts", rebroadcasts);
		if (!rebroadcasts.isEmpty()) m.put("s", Boolean.TRUE);
		if (s.series()) m.put("moreEpisodes", followers(data.followers(b, false)));
		for (TvData.Broadcast next : data.broadcasts(b.channel(), b.end(), b.end() + 1)) {
			if (next.start() == b.end()) {
				m.put("afterId", next.id());
				m.put("afterTime", next.start());
				m.put("afterTitle", next.show().title());
			}
		}
		TvData.OnDemandItem item = data.onDemandItemForTitle(s.title());
		if (item != null) m.put("vodOffers", onDemandJson(item, base, false).get("offers"));
		return m;
	}

	private static List<Object> followers(List<TvData.Broadcast> list) {
		List<Object> out = new ArrayList<>();
		for (TvData.Broadcast f : list) {
			out.add(Json.obj("broadcastId", f.id(), "stationId", f.channel(), "timestamp", f.start(), "subTitle", f.subTitle()));
		}
		return out;
	}

	private Resp organizerMessage(Req req) {
		Map<String, Object> in = req.json("params");
		String token = in == null || in.get("token") == null ? null : in.get("token").toString();
		if (token == null || token.isBlank()) return json(400, Json.obj("state", "failed", "msg", "token fehlt."));
		Set<Long> times = organizerTimes.computeIfAbsent(token, k -> ConcurrentHashMap.newKeySet());
		switch (String.valueOf(in.get("action"))) {
			case "add" -> times.addAll(Json.longs(in.get("times")));
			case "remove" -> times.removeAll(Json.longs(in.get("times")));
			case "clear" -> times.clear();
			default -> {
				return json(400, Json.obj("state", "failed", "msg", "Unbekannte Aktion."));
			}
		}
		return json(Json.obj("state", "ok", "count", times.size()));
	}

	// ---------------------------------------------------------------------------------------------
	// pages and images

	private Resp lostPassword(Req req) {
		String form = "<form method=\"post\"><label>Benutzername <input name=\"username\"></label>"
				+ "<button type=\"submit\">Neues Passwort anfordern</button></form>";
		String username = req.param("username");
		if (username == null) return html(200, "Passwort vergessen", form);
		TvData.User user = data.user(username);
		return html(user != null ? 200 : 404, "Passwort vergessen", user != null
				? "<p>Eine E-Mail zum Zurücksetzen wurde an " + escape(String.valueOf(user.profile.get("email"))) + " geschickt.</p>"
				: "<p>Diesen Benutzer gibt es nicht.</p>" + form);
	}

	private Resp broadcastPage(Req req) {
		Long id = Json.toLong(req.path.substring("/sendung/".length()));
		TvData.Broadcast b = id == null ? null : data.broadcastById.get(id);
		if (b == null) return html(404, "Sendung nicht gefunden", "");
		String when = java.time.Instant.ofEpochSecond(b.start()).atZone(TvData.ZONE).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
		return html(200, b.show().title(), "<p>" + escape(when) + " Uhr, " + escape(data.channel(b.channel()).name()) + "</p><p>"
				+ escape(b.show().text()) + "</p><img src=\"" + image("", b) + "\" alt=\"\">");
	}

	private Resp onDemandPage(Req req) {
		Long id = Json.toLong(req.path.substring("/ondemand/".length()));
		TvData.OnDemandItem item = id == null ? null : data.onDemandItem(id);
		if (item == null) return html(404, "Titel nicht gefunden", "");
		Long provider = Json.toLong(req.param("provider"));
		String offer = "";
		for (Object[] p : TvData.PROVIDERS) {
			if (provider != null && ((Integer) p[0]).longValue() == provider) offer = "<p>Angebot von " + escape((String) p[1]) + "</p>";
		}
		return html(200, item.title(), "<p>" + escape(item.show().text()) + "</p>" + offer);
	}

	/** A plain one-colour PNG; the colour comes from the name, "_active" names are lighter. */
	private Resp image(Req req) {
		String name = req.path.substring("/img/".length());
		int w = 64, h = 64;
		if (name.startsWith("broadcast/") || name.startsWith("ondemand/") || name.startsWith("quiz/")
				|| name.startsWith("cinema/") || name.startsWith("news/") || name.startsWith("apa/")) {
			w = 160;
			h = 90;
		} else if (name.startsWith("channel/") || name.startsWith("provider/")) {
			w = 96;
			h = 48;
		}
		String key = name.replace("_active", "").replace("_detail", "");
		int hash = key.hashCode();
		int r = 60 + Math.floorMod(hash, 150), g = 60 + Math.floorMod(hash >> 8, 150), b = 60 + Math.floorMod(hash >> 16, 150);
		if (name.contains("_active")) {
			r = (r + 255) / 2;
			g = (g + 255) / 2;
			b = (b + 255) / 2;
		}
		Resp resp = new Resp(200, "image/png", png(w, h, r, g, b));
		resp.headers.put("Cache-Control", "max-age=86400");
		return resp;
	}

	static byte[] png(int w, int h, int r, int g, int b) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) r;
				raw[p++] = (byte) g;
				raw[p++] = (byte) b;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] content) {
		int n = content.length;
		out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.writeBytes(t);
		out.writeBytes(content);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(content);
		long c = crc.getValue();
		out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
