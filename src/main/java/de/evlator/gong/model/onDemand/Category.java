/*
 * Category filter entry with an integer id. fromObject lets parse errors reach the caller, while
 * fromObjectNoThrow logs them and returns null, so its callers must check for null.
 */
package de.evlator.gong.model.onDemand;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends FilterInteger {

    private static final String TAG = "Category";


    /**
     * Private, so entries come only from the two factories.
     */
    private Category(JSONObject object) throws JSONException {
        super(object, FilterType.CATEGORY);
    }

    public static Category fromObject(JSONObject object) throws JSONException {
        return new Category(object);
    }

    public static Category fromObjectNoThrow(JSONObject object) {
        Category result = null;

        try {
            result = new Category(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Category!");
        }

        return result;
    }


}
