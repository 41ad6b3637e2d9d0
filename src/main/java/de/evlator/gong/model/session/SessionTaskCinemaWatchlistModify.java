/*
 * Reads the server's reply to a watchlist change: a "state" of okay or failed, an optional
 * message, and on success the list of watchlist item ids. These are exposed through the getters
 * after processing.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionTaskCinemaWatchlistModify extends HttpClientTask {

	private static final String JSON_PROP_MSG = "msg";
	private static final String JSON_PROP_STATE = "state";
	private static final String JSON_PROP_WATCHLIST = "cinemaWatchlist";
	private static final String JSON_VALUE_STATE_OKAY = "okay";
	private static final String JSON_VALUE_STATE_FAILED = "failed";
	
	private String aOutMessage;
	private Boolean aOutState;
	private ArrayList<Long> aOutWatchItemIds;


	public SessionTaskCinemaWatchlistModify() {
	}


	@Override
	public void onProcess(InputStream pInputStream) throws IOException {
		try {
			String jsonString = StreamUtil.getContent(pInputStream);
			JSONObject json = new JSONObject(jsonString);

			String value = JSONUtils.optString(json, JSON_PROP_STATE);
			String msg = JSONUtils.optString(json, JSON_PROP_MSG);

			// Empty messages are ignored, so getMessage keeps its previous value.
			if (msg != null && msg.length() > 0) {
				aOutMessage = msg;
			}

			if (JSON_VALUE_STATE_OKAY.equals(value)) {
				aOutState = Boolean.TRUE;

				// An okay reply must carry the watchlist key; without it, the task is marked
				// FailureProcessing even though isOkay returns true. A key whose value is not an
				// array just leaves the id list null without an error.
				if (json.has(JSON_PROP_WATCHLIST)) {
					JSONArray jsonArray = json.optJSONArray(JSON_PROP_WATCHLIST);
					if (jsonArray == null) {
						return;
					}

					aOutWatchItemIds = new ArrayList<Long>();

					final int iLength = jsonArray.length();

					for (int i = 0; i < iLength; i++) {
						// An element that cannot be read as a long throws into the catch, leaving
						// a partial list.
						aOutWatchItemIds.add(jsonArray.getLong(i));
					}
				} else {
					setErrorState(HttpClientTaskState.FailureProcessing);
				}
			} else if (JSON_VALUE_STATE_FAILED.equals(value)) {
				aOutState = Boolean.FALSE;
			} else {
				// Any other or missing state leaves aOutState null, so hasState, isOkay and
				// isFailed all return false.
				setErrorState(HttpClientTaskState.FailureProcessing);
			}
		} catch (Throwable t) {
			Log.e(this, t);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}


	public String getMessage() {
		return aOutMessage;
	}

	public boolean hasState() {
		return aOutState != null;
	}

	public boolean isOkay() {
		// Identity comparison works here because onProcess assigns only the Boolean.TRUE and
		// Boolean.FALSE constants.
		return aOutState == Boolean.TRUE;
	}

	public boolean isFailed() {
		return aOutState == Boolean.FALSE;
	}

	ArrayList<Long> getWatchItemIds() {
		return aOutWatchItemIds;
	}
}
