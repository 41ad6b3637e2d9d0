package de.evlator.gong.model.session;

import android.content.Context;

import de.evlator.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import server.TvServer;

/** Puts the replacement server's app data where the old generation reads it at start. */
public final class OldAppData {

	private OldAppData() {
	}

	/**
	 * Writes the app data of the server, naming the server as EPG source, as the saved copy, and
	 * reads it with a new SessionHandler into the (one) session.
	 */
	public static SessionHandler load(Context context, TvServer server) throws IOException, JSONException {
		final JSONObject appData;
		try (InputStream in = new URL(server.baseUrl() + "/appdata").openStream()) {
			appData = new JSONObject(StreamUtil.getContent(in));
		}
		appData.put("epgDataUrl", server.baseUrl() + "%s");
		write(context, appData.toString());
		return new SessionHandler(context, session(context));
	}

	static void write(Context context, String content) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "appdata"))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	static AbstractSession session(Context context) {
		return AbstractSession.sInstance != null ? AbstractSession.sInstance : new AbstractSession(context) { };
	}
}
