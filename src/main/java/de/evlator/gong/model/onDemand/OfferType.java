/*
 * Offer-type filter entry with a string id, built through either a throwing factory or a
 * null-returning one.
 */
package de.evlator.gong.model.onDemand;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferType extends FilterString {

    private static final String TAG = "OfferType";


    /**
     * The same three strings key the offer arrays that OnDemandItem reads, and they end up as each
     * OfferItem's offerTypeId.
     */
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_RENT = "rent";
    public static final String TYPE_BUY = "buy";


    private OfferType(JSONObject object) throws JSONException {
        super(object, FilterType.OFFER_TYPE);
    }

    public static OfferType fromObject(JSONObject object) throws JSONException {
        return new OfferType(object);
    }

    /**
     * Logs and returns null when the id is missing.
     */
    public static OfferType fromObjectNoThrow(JSONObject object) {
        OfferType result = null;

        try {
            result = new OfferType(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating OfferType!");
        }

        return result;
    }


}
