/*
 * Filter whose id is read as an int from the "id" key; when that key is missing or can't be read
 * as an int, construction throws JSONException.
 */
package de.evlator.gong.model.onDemand;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilterInteger extends FilterBase<Integer> {


    public FilterInteger(JSONObject object, FilterType type) throws JSONException {
        super(object, type);
    }

    @Override
    protected Integer getIdFromObject(JSONObject object) throws JSONException {
        return object.getInt(PROP_ID);
    }


    @Override
    public Integer getId() {
        return this.aId;
    }
}
