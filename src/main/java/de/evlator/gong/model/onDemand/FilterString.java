/*
 * Filter whose id is read as a string from the "id" key; when the key is missing, construction
 * throws JSONException.
 */
package de.evlator.gong.model.onDemand;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilterString extends FilterBase<String> {

    public FilterString(JSONObject object, FilterType type) throws JSONException {
        super(object, type);
    }

    @Override
    protected String getIdFromObject(JSONObject object) throws JSONException {
        return object.getString(PROP_ID);
    }

    @Override
    public String getId() {
        return this.aId;
    }


}
