/*
 * Parses a JSON response whose "items" array holds movies into a list, and infers from the array
 * size whether another page exists.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.cinema.Movie;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionTaskCinemaMovieItems extends HttpClientTask {
	
	protected static final String PROP_Items = "items";
	
	private boolean outMoreItemsAvailable;
	private String aOutMessage;
	private ArrayList<Movie> outItems;


	public SessionTaskCinemaMovieItems() {
	}

	@Override
	public void onProcess(InputStream pInputStream) throws IOException {
		try {
			String jsonString = StreamUtil.getContent(pInputStream);
			JSONObject json = new JSONObject(jsonString);
			// getJSONArray throws when "items" is missing or not an array, which lands in the
			// catch as FailureProcessing.
			JSONArray nodeItems = json.getJSONArray(PROP_Items);
			if (nodeItems != null && nodeItems.length() > 0) {
				// A full page of exactly 50 entries is taken to mean more may follow: 50 gives
				// true, 49 gives false. An empty array leaves getItems null and this flag false.
				outMoreItemsAvailable = nodeItems.length() == 50; 
				outItems = new ArrayList<Movie>();
				JSONObject nodeItem;
				Movie item;
				for (int i = 0, iCount = nodeItems.length(); i < iCount; i++) {
					// A non-object entry throws and aborts the loop. The items added so far stay
					// in the list while the task is marked FailureProcessing.
					nodeItem = nodeItems.getJSONObject(i);
					if (nodeItem != null) {
						item = Movie.fromJson(nodeItem);
						if (item != null) {
							outItems.add(item);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.e(this, t);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}


	public String getMessage() {
		return aOutMessage;
	}

	public ArrayList<Movie> getItems() {
		return outItems;
	}

	public boolean getMoreItemsAvailable() {
		return outMoreItemsAvailable;
	}
}
