/*
 * Checks that SessionHandler reads the app data file in the files directory into the one session.
 * Each test starts a fresh TvServer, and OldAppData.load fetches the server's app data and writes
 * it to that file. Later tests edit the file and build a new SessionHandler over the same session
 * to see what is read, kept or ignored. A user-settings reply is also parsed directly from bytes
 * to check that null fields come out empty.
 */
package de.evlator.gong.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.TvServer;

/** The old generation's start path: the saved app data fills the session before any request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionHandlerTest {

	private TvServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = TvServer.start(0);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads back the file load wrote, so a test can edit it and write it again.
	 */
	private JSONObject savedAppData() throws Exception {
		try (InputStream in = new FileInputStream(new File(context.getFilesDir(), "appdata"))) {
			return new JSONObject(StreamUtil.getContent(in));
		}
	}

	@Test
	public void savedAppDataFillsTheSession() throws Exception {
		OldAppData.load(context, server);

		final AbstractSession session = AbstractSession.getInstance();
		final Channel[] channels = session.getChannels();
		assertTrue(channels.length > 1);
		assertEquals(channels.length, session.getChannelsPerRequest());
		assertTrue(session.getGenres().length > 0);
		assertTrue(session.getMainChannelGroups().length > 0);
		// load replaces epgDataUrl with the server URL plus "%s", and the session must report
		// exactly that string.
		assertEquals(server.baseUrl() + "%s", session.getDataRequestUrl());
	}

	/** A user without profile, groups or watch list: the settings reply with null values is read, not refused. */
	@Test
	public void userSettingsWithNullValuesAreRead() throws Exception {
		final SessionTaskUserSettings task = new SessionTaskUserSettings();
		// The reply goes straight to onProcess, with no network involved.
		task.onProcess(new ByteArrayInputStream("{\"state\":\"okay\",\"searchtypes\":null,\"watchlist\":null,\"user\":null}".getBytes(StandardCharsets.UTF_8)));

		assertFalse(task.getState().isFailure());
		assertEquals(0, task.getChannelGroups().length);
		// A null watch list maps to the shared WatchItemNG.EMPTY instance, checked by identity.
		assertSame(WatchItemNG.EMPTY, task.getWatchItems());
		assertNull(task.getUserProfile());
	}

	@Test
	public void channelGroupWithNullChannelsIsReadAsEmpty() throws Exception {
		OldAppData.load(context, server);
		final JSONObject appData = savedAppData();
		final JSONArray groups = appData.getJSONArray("searchtypes");
		final JSONObject last = groups.getJSONObject(groups.length() - 1);
		// Only the last group's channels become null. The new handler must still count every group
		// and give that group zero channels.
		last.put("channels", JSONObject.NULL);
		OldAppData.write(context, appData.toString());

		final AbstractSession session = AbstractSession.getInstance();
		new SessionHandler(context, session);

		assertEquals(groups.length(), session.getMainChannelGroups().length);
		assertEquals(0, session.getMainChannelGroup((short) last.getInt("id")).getChannels().length);
	}

	@Test
	public void unreadableAppDataIsKeptButChangesNothing() throws Exception {
		OldAppData.load(context, server);
		final AbstractSession session = AbstractSession.getInstance();
		final Channel[] before = session.getChannels();

		// Truncated JSON: the handler must keep the session's channel array as the same object,
		// and the file must stay on disk.
		OldAppData.write(context, "{\"channels\": 7");
		new SessionHandler(context, session);

		assertSame(before, session.getChannels());
		assertTrue(new File(context.getFilesDir(), "appdata").exists());
	}
}
