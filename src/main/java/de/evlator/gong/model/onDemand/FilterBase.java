/*
 * Base for filter entries parsed from JSON: the constructor asks the subclass for the id through
 * getIdFromObject, then reads the optional name and stores the type the subclass passes in.
 * Equality compares name, type and id.
 */
package de.evlator.gong.model.onDemand;

import android.support.annotation.Nullable;

import de.evlator.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilterBase<T> {

    protected static final String PROP_NAME = "name";
    protected static final String PROP_ID = "id";

    @Nullable
    public String aName;

    public FilterType aFilterType;

    public T aId;


    protected FilterBase(JSONObject object, FilterType type) throws JSONException {

        // Called from the base constructor before subclass fields are set, so getIdFromObject may
        // use only the object passed in.
        aId = getIdFromObject(object);
        aName = object.optString(PROP_NAME, null);
        aFilterType = type;
    }

    abstract protected T getIdFromObject(JSONObject object) throws JSONException;

    public abstract T getId();

    @Override
    public boolean equals(Object item) {

        if (this == item) return true;

        boolean result = (item instanceof FilterBase);

        if (result) {
            FilterBase filter = (FilterBase)item;
            result = Helper.equals(this.aName, filter.aName)
                    && (this.aFilterType == filter.aFilterType)
                    && this.aId.equals(filter.aId);
        }

        return result;
    }
}
