/*
 * Wraps a cinema entry from JSON as an integer filter of the cinema type, and also reads a
 * location id from its "zip" key.
 */
package de.evlator.gong.model.cinema;

import de.evlator.gong.model.onDemand.FilterInteger;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CinemaFilter extends FilterInteger {

    public static final int NO_ID = Location.NO_ID;

    private static final String TAG = "CinemaFilter";

    private static final String PROP_LOCATION_ID = "zip";

    private int aLocationId = NO_ID;

    private CinemaFilter(final JSONObject cinemaJSONObject) throws JSONException {
        super(cinemaJSONObject, FilterType.CINEMA);
        // A missing or non-numeric zip leaves NO_ID, which equals Location.NO_ID (-1).
        aLocationId = cinemaJSONObject.optInt(PROP_LOCATION_ID, NO_ID);
    }

    public static CinemaFilter fromObject(final JSONObject cinemaJSONObject) throws JSONException {
        return new CinemaFilter(cinemaJSONObject);
    }

    /**
     * Logs a JSONException and returns null instead of throwing it.
     */
    public static CinemaFilter fromObjectNoThrow(final JSONObject cinemaJSONObject) {
        try {
            return new CinemaFilter(cinemaJSONObject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating CinemaFilter!");
        }

        return null;
    }

    public int getLocationId() {
        return aLocationId;
    }
}
