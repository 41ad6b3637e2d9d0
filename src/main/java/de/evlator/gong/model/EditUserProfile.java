/*
 * Provides an editable copy of a user profile that normalizes the entered fields and holds a
 * pending password change. isDirty() compares the fields with the source profile. reset() reloads
 * from the source and commit() writes into it; both discard the pending password. The password is
 * added to the JSON only when the two entries match.
 */
package de.evlator.gong.model;

import de.evlator.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserProfile extends UserProfile {
    final UserProfile aSource;

    static final String PROP_PASSWORD = "password";
    static final String PROP_PASSWORD_REPEAT = "passwordRepeat";

    private String mPassword;
    private String mPasswordRepeat;

    EditUserProfile(UserProfile source) {
        super(source);

        aSource = source;
    }

    public void setFirstName(String firstName) {
        // A null becomes "" and the value is trimmed, so a cleared field compares equal to an
        // empty source value.
        mFirstName = Helper.selectNotNull(firstName, "").trim();
    }

    public void setLastName(String lastName) {
        mLastName = Helper.selectNotNull(lastName, "").trim();
    }

    public void setIsMale(String isMale) {
        mIsMale = Helper.selectNotNull(isMale, "").trim();
    }

    public void setBirthday(String birthday) {
        mBirthday = Helper.selectNotNull(birthday, "").trim();
    }

    public void setAddress(String address) {
        mAddress = Helper.selectNotNull(address, "").trim();
    }

    public void setZip(String zip) {
        mZip = Helper.selectNotNull(zip, "").trim();
    }

    public void setCity(String city) {
        mCity = Helper.selectNotNull(city, "").trim();
    }

    public void setPhone(String phone) {
        mPhone = Helper.selectNotNull(phone, "").trim();
    }

    public boolean setPassword(String password, String passwordRepeat) {
        // Accepts two equal non-empty entries, or two nulls to drop a pending change. For example
        // ("a","b") or ("a",null) returns false and keeps the old values.
        if ((password != null
                && password.length() > 0
                && passwordRepeat != null
                && passwordRepeat.length() > 0 && password
                .equals(passwordRepeat)) || password == null && passwordRepeat == null) {
            mPassword = password;
            mPasswordRepeat = passwordRepeat;

            return true;
        }

        return false;
    }

    public void setHasPrivacyNoticeAccepted(boolean hasPrivacyNoticeAccepted) {
        aHasPrivacyNoticeAccepted = hasPrivacyNoticeAccepted;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = super.toJSONObject();

        // This repeats the check from setPassword(), so only a matching pair is sent.
        if (mPassword != null && mPassword.length() > 0 && mPasswordRepeat != null
                && mPasswordRepeat.length() > 0 && mPassword.equals(mPasswordRepeat)) {
            obj.put(PROP_PASSWORD, mPassword);
            obj.put(PROP_PASSWORD_REPEAT, mPasswordRepeat);
        }

        return obj;
    }

    /**
     * Any pending password counts as a change, even if all profile fields match.
     */
    public boolean isDirty() {
        return !Helper.equals(aSource.mAddress, mAddress)
                || !Helper.equals(aSource.mBirthday, mBirthday)
                || !Helper.equals(aSource.mCity, mCity)
                || !Helper.equals(aSource.mFirstName, mFirstName)
                || !Helper.equals(aSource.mIsMale, mIsMale)
                || !Helper.equals(aSource.mLastName, mLastName)
                || !Helper.equals(aSource.mPhone, mPhone)
                || aSource.aHasPrivacyNoticeAccepted != aHasPrivacyNoticeAccepted
                || mPassword != null;
    }

    public void reset() {
        update(aSource);
        // The password is cleared after update() so that a discarded edit does not keep it.
        mPassword = null;
        mPasswordRepeat = null;
    }

    public void commit() {
        aSource.update(this);
        mPassword = null;
        mPasswordRepeat = null;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public EditUserProfile edit() {
        return this;
    }
}
