/*
 * Language filter entry keyed by a string id. fromObject passes parse errors to the caller;
 * fromObjectNoThrow logs them and returns null instead, so callers must check the result.
 */
package de.evlator.gong.model.onDemand;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Language extends FilterString {

    private static final String TAG = "Language";


    /**
     * Private, so entries are built only through the factories below.
     */
    private Language(JSONObject object) throws JSONException {
        super(object, FilterType.LANGUAGE);

    }

    public static Language fromObject(JSONObject object) throws JSONException {
        return new Language(object);
    }

    public static Language fromObjectNoThrow(JSONObject object) {
        Language result = null;

        try {
            result = new Language(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Language!");
        }

        return result;
    }


}
