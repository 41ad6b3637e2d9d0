/*
 * Header row for a language sub-group, built locally from an integer id and a display name that
 * the factories put into a new JSONObject before the usual parsing. Its type is LANGUAGE, but its
 * id is an Integer while Language ids are Strings, so the base equality never matches the two.
 */
package de.evlator.gong.model.onDemand;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandLanguageHeader extends FilterInteger implements IFilterSubGroup {

    private static final String TAG = "OnDemandLanguageHeader";


    private OnDemandLanguageHeader(JSONObject object) throws JSONException {
        super(object, FilterType.LANGUAGE);
    }


    @SuppressWarnings("unused")
    public static OnDemandLanguageHeader createLanguageHeader(@Size(min=0) int id, @NonNull @Size(min=1) String name) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PROP_ID, id);
        // Stored under "name" so the base constructor reads it into aName.
        jsonObject.put(PROP_NAME, name);
        return new OnDemandLanguageHeader(jsonObject);
    }

    @Nullable
    public static OnDemandLanguageHeader createLanguageHeaderNoThrow(@Size(min=0) int id, @NonNull @Size(min=1) String name) {

        OnDemandLanguageHeader result = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PROP_ID, id);
            jsonObject.put(PROP_NAME, name);
            result = new OnDemandLanguageHeader(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error creating LanguageHeader!");
        }
        return result;
    }


    @Override
    public boolean isFilterSubGroup() {
        // Always true, marking this entry as a header.
        return true;
    }
}
