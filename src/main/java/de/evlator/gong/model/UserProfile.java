/*
 * Holds a user's profile as ten string fields plus a privacy-acceptance flag, read from and
 * written back to a JSON object under the PROP_* keys. The static from* factories parse either a
 * JSONObject or a JSON string; the NoThrow variants log a JSONException and return null instead.
 * toJSONObject writes only non-empty strings, so a round trip drops empty fields. update copies
 * every field from another instance, and the copy constructor is built on it.
 */
package de.evlator.gong.model;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    final static String EMPTY = "";

    /**
     * Keys shared by the JSON constructor and toJSONObject, so a value written by one is read back
     * by the other.
     */
    final static String PROP_USERNAME = "username";
    final static String PROP_EMAIL = "email";
    final static String PROP_FIRST_NAME = "firstName";
    final static String PROP_LAST_NAME = "lastName";
    final static String PROP_IS_MALE = "isMale";
    final static String PROP_BIRTHDAY = "birthday";
    final static String PROP_ADDRESS = "address";
    final static String PROP_ZIP = "zip";
    final static String PROP_CITY = "city";
    final static String PROP_PHONE = "phone";
    final static String PROP_PRIVACY_ACCEPTED = "hasPrivacyNoticeAccepted";

    String mUsername;
    String mEmail;
    String mFirstName;
    String mLastName;
    /**
     * Kept as text; toJSONObject writes it only when it is exactly "0" or "1".
     */
    String mIsMale;
    String mBirthday;
    String mAddress;
    String mZip;
    String mCity;
    String mPhone;

    /**
     * Read with optBoolean and default false, so a missing or non-boolean key gives false.
     */
    boolean aHasPrivacyNoticeAccepted;

    /**
     * Copies field by field through update, so data must not be null.
     */
    UserProfile(UserProfile data) {
        update(data);
    }

    /**
     * Each string goes through Helper.selectNotNull with EMPTY and is then trimmed, so a JSON
     * value such as " Smith " is stored as "Smith".
     */
    UserProfile(JSONObject o) throws JSONException {
        mUsername = Helper.selectNotNull(JSONUtils.optString(o, PROP_USERNAME), EMPTY).trim();
        mEmail = Helper.selectNotNull(JSONUtils.optString(o, PROP_EMAIL), EMPTY).trim();
        mFirstName = Helper.selectNotNull(JSONUtils.optString(o, PROP_FIRST_NAME), EMPTY).trim();
        mLastName = Helper.selectNotNull(JSONUtils.optString(o, PROP_LAST_NAME), EMPTY).trim();
        mIsMale = Helper.selectNotNull(JSONUtils.optString(o, PROP_IS_MALE), EMPTY).trim();
        mBirthday = Helper.selectNotNull(JSONUtils.optString(o, PROP_BIRTHDAY), EMPTY).trim();

        mAddress = Helper.selectNotNull(JSONUtils.optString(o, PROP_ADDRESS), EMPTY).trim();
        mZip = Helper.selectNotNull(JSONUtils.optString(o, PROP_ZIP), EMPTY).trim();
        mCity = Helper.selectNotNull(JSONUtils.optString(o, PROP_CITY), EMPTY).trim();
        mPhone = Helper.selectNotNull(JSONUtils.optString(o, PROP_PHONE), EMPTY).trim();

        aHasPrivacyNoticeAccepted = o.optBoolean(PROP_PRIVACY_ACCEPTED, false);
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getIsMale() {
        return mIsMale;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getZip() {
        return mZip;
    }

    public String getCity() {
        return mCity;
    }

    public String getPhone() {
        return mPhone;
    }

    public boolean hasPrivacyAccepted() {
        return aHasPrivacyNoticeAccepted;
    }

    /**
     * Calls length() on every string field, so none may be null here. Empty strings are left out,
     * but the privacy flag is always written, so even a profile with all strings empty yields one
     * key.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject o = new JSONObject();

        if (mUsername.length() > 0) o.put(PROP_USERNAME, mUsername);
        if (mEmail.length() > 0) o.put(PROP_EMAIL, mEmail);
        if (mFirstName.length() > 0) o.put(PROP_FIRST_NAME, mFirstName);
        if (mLastName.length() > 0) o.put(PROP_LAST_NAME, mLastName);
        // Any other value, such as "true" or "2", is left out of the output.
        if (mIsMale.length() > 0 && (mIsMale.equals("0") || mIsMale.equals("1"))) o.put(PROP_IS_MALE, mIsMale);
        if (mBirthday.length() > 0) o.put(PROP_BIRTHDAY, mBirthday);
        if (mAddress.length() > 0) o.put(PROP_ADDRESS, mAddress);
        if (mZip.length() > 0) o.put(PROP_ZIP, mZip);
        if (mCity.length() > 0) o.put(PROP_CITY, mCity);
        if (mPhone.length() > 0) o.put(PROP_PHONE, mPhone);

        o.put(PROP_PRIVACY_ACCEPTED, aHasPrivacyNoticeAccepted);

        return o;
    }

    public EditUserProfile edit() {
        return new EditUserProfile(this);
    }

    /**
     * Copies string references; strings are immutable, so the two instances cannot affect each
     * other through these fields.
     */
    public void update(UserProfile data) {
        mUsername = data.mUsername;
        mEmail = data.mEmail;
        mFirstName = data.mFirstName;
        mLastName = data.mLastName;
        mIsMale = data.mIsMale;
        mBirthday = data.mBirthday;
        mAddress = data.mAddress;
        mZip = data.mZip;
        mCity = data.mCity;
        mPhone = data.mPhone;
        aHasPrivacyNoticeAccepted = data.aHasPrivacyNoticeAccepted;
    }

    public static UserProfile fromObject(JSONObject o) throws JSONException {
        return new UserProfile(o);
    }

    /**
     * Logs the JSONException and returns null, so callers must check for null.
     */
    public static UserProfile fromObjectNoThrow(JSONObject o) {
        try {
            return fromObject(o);

        } catch (JSONException e) {
            Log.e(UserProfile.class, e);
            return null;
        }
    }

    public static UserProfile fromString(String value) throws JSONException {
        return fromObject(new JSONObject(value));
    }

    /**
     * Catches a failure to parse value itself; a failure while reading the parsed object is
     * already caught inside fromObjectNoThrow, so both paths end in null.
     */
    public static UserProfile fromStringNoThrow(String value) {
        try {
            return fromObjectNoThrow(new JSONObject(value));
        } catch (JSONException e) {
            Log.e(UserProfile.class, e);
            return null;
        }
    }
}
