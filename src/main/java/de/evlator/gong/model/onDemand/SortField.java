/*
 * Builds a FilterString of search type from a JSON object; fromObjectNoThrow logs malformed input
 * and returns null instead of throwing.
 */
package de.evlator.gong.model.onDemand;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SortField extends FilterString {

	private static final String TAG = "SortField";

	//- framework

	private SortField(JSONObject in) throws JSONException {
		super(in, FilterType.SEARCH);
	}

	//- public

	public static SortField fromObject(JSONObject in) throws JSONException {
		return new SortField(in);
	}

	/**
	 * Callers must check for null, because any JSONException is swallowed after logging.
	 */
	public static SortField fromObjectNoThrow(JSONObject in) {
		try {
			return fromObject(in);
		} catch (JSONException e) {
			Log.e(TAG, "Error creating SortField");
		}
		return null;
	}
}
