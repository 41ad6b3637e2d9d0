package de.evlator.gong.model.cinema;

import de.evlator.gong.model.onDemand.FilterInteger;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.model.onDemand.IFilterSubGroup;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Region filter shown as a sub-group. NO_ID is -1, the same value Location stores when regionId is
 * missing.
 */
public class Region extends FilterInteger implements IFilterSubGroup {

	public static final int NO_ID = -1;
	
	private static final String TAG = "Region";

	private Region(final JSONObject regionJSONObject) throws JSONException {
		super(regionJSONObject, FilterType.REGION);
	}

	public static Region fromObject(final JSONObject regionJSONObject) throws JSONException {
		return new Region(regionJSONObject);
	}

	/**
	 * Logs and returns null when the JSON is malformed.
	 */
	public static Region fromObjectNoThrow(final JSONObject regionJSONObject) {
		Region region = null;
		try {
			region = new Region(regionJSONObject);
		} catch (JSONException e) {
			Log.e(TAG, "Error creating Region!");
		}
		return region;
	}

	@Override
	public boolean isFilterSubGroup() {
		return true;
	}

}
