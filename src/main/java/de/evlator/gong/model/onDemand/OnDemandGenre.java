/*
 * Genre filter entry with an integer id and a required integer typeId. Equality adds the typeId to
 * the base check, and getGenreName finds a genre's name by id in a list of filters.
 */
package de.evlator.gong.model.onDemand;

import android.support.annotation.Nullable;

import de.evlator.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandGenre extends FilterInteger {

    private static final String TAG = "OnDemandGenre";


    private static final String PROP_TYPE_ID = "typeId";


    public int aTypeId;


    private OnDemandGenre(JSONObject object) throws JSONException {
        super(object, FilterType.GENRE);
        // getInt throws when "typeId" is missing, so such entries fail just like a missing id, and
        // fromObjectNoThrow returns null for them.
        this.aTypeId = object.getInt(PROP_TYPE_ID);

    }

    public static OnDemandGenre fromObject(JSONObject object) throws JSONException {
        return new OnDemandGenre(object);
    }

    public static OnDemandGenre fromObjectNoThrow(JSONObject object) {

        OnDemandGenre result = null;

        try {
            result = new OnDemandGenre(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating OnDemandGenre!");
        }

        return result;
    }


    @Override
    public boolean equals(Object item) {

        boolean result = super.equals(item);
        if (result) {
            // The base check accepts any filter subclass, hence the type test here.
            result = (item instanceof OnDemandGenre) && (this.aTypeId == ((OnDemandGenre)item).aTypeId);
        }
        return result;
    }


    @Nullable
    public static String getGenreName(int genreId, ArrayList<FilterBase> genres) {

        String result = null;

        if (genres != null) {
            // The first match wins; the result is null for a null list, for no matching id or for
            // a match without a name. Every element must be an OnDemandGenre.
            for (FilterBase genre : genres) {
                if (((OnDemandGenre)genre).aId == genreId) {
                    result = genre.aName;
                    break;
                }
            }
        }
        return result;
    }
}
