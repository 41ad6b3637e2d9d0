/*
 * Represents a date choice as a string filter of the date type. It is built either from an id and
 * a name or from an existing JSON object. Each factory passes its JSON to the FilterString
 * constructor. The NoThrow-style variants log and print a JSONException and return null instead.
 */
package de.evlator.gong.model.cinema;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

import de.evlator.gong.model.onDemand.FilterString;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFilter extends FilterString {

    private static final String  TAG      = "DateFilter";

    public  static final String  NO_ID    = "";
    public  static final String  TODAY    = "Heute";

    private DateFilter(final JSONObject dateJSONObject) throws JSONException {
        super(dateJSONObject, FilterType.DATE);
    }

    /**
     * Builds the JSON itself with the id and name keys, so null comes back only when the
     * superclass constructor rejects that object.
     */
    public static DateFilter newInstance(final @NonNull @Size(min = 1) String id, final @NonNull @Size(min = 1) String name) {
        try {
            final JSONObject dateJSON = new JSONObject();
            dateJSON.put("id",   id);
            dateJSON.put("name", name);
            return new DateFilter(dateJSON);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating DateFilter!");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws on invalid input, where fromObjectNoThrow returns null.
     */
    public static DateFilter fromObject(final JSONObject dateJSONObject) throws JSONException {
        return new DateFilter(dateJSONObject);
    }

    public static DateFilter fromObjectNoThrow(final JSONObject dateJSONObject) {
        try {
            return new DateFilter(dateJSONObject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating DateFilter!");
            e.printStackTrace();
        }

        return null;
    }
}
