/*
 * Parses an HTTP response body as a single JSON object and turns it into one Movie through
 * Movie.fromJson, which getItem exposes after processing.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.cinema.Movie;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class SessionTaskCinemaMovieDetail extends HttpClientTask {
	
	private String aOutMessage;
	private Movie outItem;


	public SessionTaskCinemaMovieDetail() {
	}


	@Override
	public void onProcess(InputStream pInputStream) throws IOException {
		try {
			String jsonString = StreamUtil.getContent(pInputStream);
			JSONObject json = new JSONObject(jsonString);
			outItem = Movie.fromJson(json);
			} catch (Throwable t) {
			// Any failure, including invalid JSON or a throwing fromJson, is logged and marks the
			// task FailureProcessing. In that case outItem is not assigned by this call.
			Log.e(this, t);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}


	public String getMessage() {
		return aOutMessage;
	}

	public Movie getItem() {
		return outItem;
	}
	
}
