/*
 * Holds a TV topic's id and title parsed from JSON; a missing id key makes org.json's get throw,
 * which fromObjectNoThrow logs and turns into null.
 */
package de.evlator.gong.model;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TVTopic {

    public static final TVTopic[] EMPTY = new TVTopic[0];

    public int aId;
    public String aTitle;

    protected TVTopic(JSONObject json) throws JSONException {
        aTitle = Helper.selectNotEmpty(JSONUtils.optString(json, "title"));
        aId = JSONUtils.toInt(json.get("id"), -1);
    }

    public static TVTopic fromObject(JSONObject json) throws JSONException {
        return new TVTopic(json);
    }

    public static TVTopic fromObjectNoThrow(JSONObject json) {
        try {
            return fromObject(json);
        } catch (JSONException ex) {
            Log.e(TVTopic.class, ex);
        }

        return null;
    }
}
