/*
 * Wraps a UserProfile as an editable copy that keeps the source for comparison and carries a
 * pending password pair. isDirty compares each field with the source. reset copies the source back
 * and commit copies the edits into it, and both then drop the password. toJSONObject adds the
 * password only when the pair is valid.
 */
package de.evlator.tele.model

import de.evlator.tele.util.Helper
import org.json.JSONException
import org.json.JSONObject

class EditUserProfile(val source : UserProfile) : UserProfile(source) {

    companion object {
        const val PROP_PASSWORD = "password"
        const val PROP_PASSWORD_REPEAT = "passwordRepeat"
    }

    var password: String? = null
        private set
    var passwordRepeat: String? = null
        private set

    /**
     * Accepts either two equal non-blank passwords or two nulls (clearing the password).
     */
    fun setPassword(password: String?, passwordRepeat: String?): Boolean {
        // ("a","a") and (null,null) are accepted; ("a","b"), ("","") and (null,"a") are rejected
        // and leave the stored pair unchanged.
        if ((password.isNullOrBlank() || passwordRepeat.isNullOrBlank() || password != passwordRepeat)
            && !(password == null && passwordRepeat == null)
        ) {
            return false
        }

        this.password = password
        this.passwordRepeat = passwordRepeat
        return true
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val json = super.toJSONObject()

        // A cleared pair (null,null) adds no password fields, so the JSON matches the plain
        // profile's.
        if (!password.isNullOrBlank() && !passwordRepeat.isNullOrBlank() && password == passwordRepeat) {
            json.put(PROP_PASSWORD, password)
            json.put(PROP_PASSWORD_REPEAT, passwordRepeat)
        }

        return json
    }

    fun isDirty(): Boolean {
        // Any pending password makes the profile dirty, even if every other field matches the
        // source.
        return (!Helper.equals(source.username, username)
                || !Helper.equals(source.email, email)
                || !Helper.equals(source.address, address)
                || !Helper.equals(source.birthday, birthday)
                || !Helper.equals(source.city, city)
                || !Helper.equals(source.firstName, firstName)
                || !Helper.equals(source.lastName, lastName)
                || !Helper.equals(source.phone, phone)
                || !Helper.equals(source.zip, zip)
                || !Helper.equals(source.salutation, salutation)
                || (source.hasPrivacyNoticeAccepted != hasPrivacyNoticeAccepted)
                || (password != null)
                )
    }

    override fun edit(): EditUserProfile {
        return this
    }

    fun reset() {
        update(source)
        password = null
        passwordRepeat = null
    }

    fun commit() {
        source.update(this)
        // With the password cleared, later toJSONObject calls no longer send it.
        password = null
        passwordRepeat = null
    }
}
