/*
 * Quality filter entry keyed by a string id. fromObject passes parse errors on; fromObjectNoThrow
 * logs them and returns null, so callers must test the result.
 */
package de.evlator.gong.model.onDemand;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Quality extends FilterString {

    private static final String TAG = "Quality";


    /**
     * Private, so entries are made only through the factories.
     */
    private Quality(JSONObject object) throws JSONException {
        super(object, FilterType.QUALITY);
    }

    public static Quality fromObject(JSONObject object) throws JSONException {
        return new Quality(object);
    }

    public static Quality fromObjectNoThrow(JSONObject object) {
        Quality result = null;

        try {
            result = new Quality(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Quality!");
        }

        return result;
    }


}
