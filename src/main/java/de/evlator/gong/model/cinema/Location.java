/*
 * Represents a location as an integer filter of the location type. Its id is read from the "zip"
 * key instead of the default id lookup. It also carries an optional region id that CinemaOverseer
 * uses to find its Region.
 */
package de.evlator.gong.model.cinema;

import de.evlator.gong.model.onDemand.FilterInteger;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends FilterInteger {

	public static final int NO_ID = -1;
	
	private static final String TAG = "Location";

	private static final String PROP_REGION	 = "regionId";
	private static final String PROP_ZIP	 = "zip";

	private int aRegionId = NO_ID;
	
	private Location(final JSONObject locationJSONObject) throws JSONException {
		super(locationJSONObject, FilterType.LOCATION);
		// A missing or non-numeric regionId leaves NO_ID (-1), for which no region is expected to
		// match.
		aRegionId = locationJSONObject.optInt(PROP_REGION, NO_ID);
	}
	
	public static Location fromObject(final JSONObject locationJSONObject) throws JSONException {
		return new Location(locationJSONObject);
	}

	public static Location fromObjectNoThrow(final JSONObject locationJSONObject) {
		Location locationFilter = null;
		try {
			locationFilter = new Location(locationJSONObject);
		} catch (JSONException e) {
			Log.e(TAG, "Error creating Location!");
		}
		return locationFilter;
	}

	/**
	 * getInt throws a JSONException when zip is absent or cannot be converted to an int.
	 */
	@Override
	protected Integer getIdFromObject(final JSONObject aFilterJSONObject) throws JSONException {
		return aFilterJSONObject.getInt(PROP_ZIP);
	}

	public int getRegionId() {
		return aRegionId;
	}

}
