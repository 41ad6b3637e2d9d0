/*
 * Header row for a genre sub-group, built from a genre type id instead of backend JSON: the
 * factories put the id into a new JSONObject and run the usual parsing path, so the header has no
 * name. isFilterSubGroup marks it as a header.
 */
package de.evlator.gong.model.onDemand;

import android.support.annotation.Nullable;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandGenreHeader extends FilterInteger implements IFilterSubGroup {

    private static final String TAG = "OnDemandGenreHeader";


    public int aTypeId;


    private OnDemandGenreHeader(JSONObject object) throws JSONException {
        super(object, FilterType.GENRE);

        // The type id and the filter id are the same number: createGenreTypeHeader(4) gives aId 4
        // and aTypeId 4.
        aTypeId = this.aId;
    }


    public static OnDemandGenreHeader createGenreTypeHeader(int genreTypeId) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PROP_ID, genreTypeId);
        return new OnDemandGenreHeader(jsonObject);
    }


    @Nullable
    public static OnDemandGenreHeader createGenreTypeHeaderNoThrow(int genreTypeId) {

        // Returns null and logs when building the JSON or parsing it fails.
        OnDemandGenreHeader result = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PROP_ID, genreTypeId);
            result = new OnDemandGenreHeader(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error creating GenreTypeHeader!");
        }
        return result;
    }


    @Override
    public boolean equals(Object item) {

        boolean result = super.equals(item);
        if (result) {
            result = (item instanceof OnDemandGenreHeader) && (this.aTypeId == ((OnDemandGenreHeader)item).aTypeId);
        }
        return result;
    }


    @Override
    public boolean isFilterSubGroup() {
        return true;
    }

}
