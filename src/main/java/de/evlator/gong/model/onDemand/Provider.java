/*
 * Provider filter entry with an integer id and a logo name read from "logo", which is null when
 * absent. fromObjectNoThrow logs a parse failure and returns null.
 */
package de.evlator.gong.model.onDemand;

import de.evlator.util.Helper;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Provider extends FilterInteger {

    private static final String TAG = "Provider";


    private static final String PROP_LOGO = "logo";


    public String aIconName;


    private Provider(JSONObject object) throws JSONException {
        super(object, FilterType.PROVIDER);

        this.aIconName = object.optString(PROP_LOGO, null);
    }

    public static Provider fromObject(JSONObject object) throws JSONException {
        return new Provider(object);
    }

    public static Provider fromObjectNoThrow(JSONObject object) {

        Provider result = null;

        try {
            result = new Provider(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Language!");
        }

        return result;
    }


    @Override
    public boolean equals(Object item) {

        boolean result = super.equals(item);
        if (result) {

            // The base check accepts any filter subclass, so the type is tested here before the
            // logo names are compared through Helper.equals.
            result = item instanceof Provider && Helper.equals(this.aIconName, ((Provider)item).aIconName);
        }
        return result;
    }


}
