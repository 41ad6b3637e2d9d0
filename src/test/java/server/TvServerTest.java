/*
 * Checks the replacement server's HTTP rules against one TvServer that runs for the whole class,
 * so every test shares its state, including the account "neu" that one test registers. Each
 * request goes through call, which sends a GET, or a form POST when a form is given, with the
 * session as a cookie, and parses the answer body with Json.parse. Expected values are worked out
 * from the server's own data in server.data rather than fixed counts.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the replacement server (stubs/server), asked over HTTP on 127.0.0.1. */
public class TvServerTest {

	private static TvServer server;

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 leaves the choice of a free port to the system, and call builds its URLs from
		// baseUrl().
		server = TvServer.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void loginChecksThePassword() throws IOException {
		Map<?, ?> wrong = (Map<?, ?>) call("/tv/login", "username=demo&password=falsch", null);
		assertEquals("failed", wrong.get("state"));
		assertEquals("Benutzername oder Passwort ist falsch.", wrong.get("msg"));
		// A refused login hands out no session token.
		assertFalse(wrong.containsKey("session"));

		// the old generation wraps the fields in "data"
		Map<?, ?> ok = (Map<?, ?>) call("/tv/login", "data=" + enc("{\"username\":\"demo\",\"password\":\"demo1234\"}"), null);
		assertEquals("okay", ok.get("state"));
		assertEquals("tvsession", ok.get("sessionName"));
		assertTrue(((Number) ok.get("lifetime")).intValue() > 0);
	}

	@Test
	public void registerRefusesATakenName() throws IOException {
		// "DEMO" is refused although the stored account is "demo", so the name check ignores case.
		Map<?, ?> taken = (Map<?, ?>) call("/tv/register", "username=DEMO&password=abcdef&email=d%40example.org", null);
		assertEquals("failed", taken.get("state"));
		assertEquals("Der Benutzername ist bereits vergeben.", taken.get("msg"));

		// Register answers "ok" where login answers "okay". The new account can log in at once.
		assertEquals("ok", ((Map<?, ?>) call("/tv/register", "username=neu&password=abcdef&email=n%40example.org", null)).get("state"));
		assertEquals("okay", ((Map<?, ?>) call("/tv/login", "username=neu&password=abcdef", null)).get("state"));
	}

	@Test
	public void settingsBelongToTheSession() throws IOException {
		String demo = login("demo", "demo1234"), tester = login("tester", "geheim99");
		String group = "{\"searchtypes\":[{\"id\":-3,\"name\":\"Meine Sender\",\"channels\":[5,3,99]}]}";
		Map<?, ?> saved = (Map<?, ?>) call("/tv/usersettings", "data=" + enc(group), demo);
		assertEquals("okay", saved.get("state"));
		// an unknown channel is dropped
		assertEquals(List.of(5L, 3L), ((Map<?, ?>) ((List<?>) saved.get("searchtypes")).get(0)).get("channels"));

		// Settings belong to the session. tester saved nothing and gets an empty searchtypes list,
		// and a call without a cookie fails.
		Map<?, ?> other = (Map<?, ?>) call("/tv/usersettings", null, tester);
		assertEquals(List.of(), other.get("searchtypes"));
		assertEquals("failed", ((Map<?, ?>) call("/tv/usersettings", null, null)).get("state"));

		// The id comes from the server's own schedule, so it names a real broadcast, while id 1
		// below is expected to be refused.
		long id = server.data.schedule.get(3).id();
		Map<?, ?> remembered = (Map<?, ?>) call("/tv/remember", "action=add&id=" + id, tester);
		assertEquals(id, ((Map<?, ?>) ((List<?>) remembered.get("watchlist")).get(0)).get("id"));
		assertEquals("failed", ((Map<?, ?>) call("/tv/remember", "action=add&id=1", tester)).get("state"));
		// Remembering a broadcast for tester leaves demo's watch list empty.
		assertEquals(List.of(), ((Map<?, ?>) call("/tv/usersettings", null, demo)).get("watchlist"));
	}

	@Test
	public void onDemandFilterAndPagingComeFromTheData() throws IOException {
		List<String> renting = new ArrayList<>();
		// An item counts as renting when any of its offers has "rent" as its first field.
		for (TvData.OnDemandItem item : server.data.onDemandItems) {
			if (item.offers().stream().anyMatch(o -> "rent".equals(o[0]))) renting.add(item.title());
		}
		// The titles are sorted because the server's filtered answer is expected in title order.
		renting.sort(null);
		assertEquals(renting, titles("{\"offerTypes\":[\"rent\"],\"limit\":50,\"limitStart\":0}"));

		List<String> all = titles("{\"limit\":50,\"limitStart\":0}");
		assertEquals(server.data.onDemandItems.size(), all.size());
		// Paging with limit 3 from limitStart 2 must give the full list's entries at indexes 2, 3
		// and 4.
		assertEquals(all.subList(2, 5), titles("{\"limit\":3,\"limitStart\":2}"));
	}

	@Test
	public void searchFindsThePersonOnTheRequestedChannels() throws IOException {
		// The time is in seconds since the epoch, the unit the request's date and each broadcast's
		// end are compared in.
		int now = (int) (System.currentTimeMillis() / 1000L);
		String data = "{\"date\":" + now + ",\"searchPerson\":\"Lena Thiel\",\"channels\":[1,2]}";
		List<?> rows = (List<?>) call("/tv/broadcastdata_onair?data=" + enc(data), null, null);
		int expected = 0, found = 0;
		for (TvData.Broadcast b : server.data.schedule) {
			// A broadcast is expected when it is on channel 1 or 2, not over at now, and its
			// actors text holds the name. String.valueOf turns null actors into text that never
			// matches.
			if (b.channel() <= 2 && b.end() > now && String.valueOf(b.show().actors()).contains("Lena Thiel")) expected++;
		}
		for (Object row : rows) {
			for (Object b : (List<?>) ((Map<?, ?>) row).get("broadcasts")) {
				assertEquals("Sturm über Hallig", ((Map<?, ?>) b).get("title"));
				found++;
			}
		}
		// This keeps the test from passing with zero expected and zero found.
		assertTrue(expected > 0);
		assertEquals(expected, found);
	}

	private static List<String> titles(String filter) throws IOException {
		List<String> titles = new ArrayList<>();
		for (Object item : (List<?>) ((Map<?, ?>) call("/tv/onDemandItems?data=" + enc(filter), null, null)).get("items")) {
			titles.add((String) ((Map<?, ?>) item).get("title"));
		}
		return titles;
	}

	private static String login(String user, String password) throws IOException {
		// A login that hands out no session fails the test on the next line.
		Object session = ((Map<?, ?>) call("/tv/login", "username=" + user + "&password=" + password, null)).get("session");
		assertNotNull(session);
		return (String) session;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** GET, or POST of a form when form is set; the session token goes in the cookie. */
	private static Object call(String path, String form, String session) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (session != null) c.setRequestProperty("Cookie", TvServer.SESSION_COOKIE + "=" + session);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Status codes of 400 and up carry their body on the error stream, so an error answer is
		// parsed as well.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
