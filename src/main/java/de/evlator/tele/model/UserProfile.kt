/*
 * Holds a user's profile as ten text fields plus a privacy-notice flag and converts it to and from
 * JSON. Each text setter stores a trimmed value, so the fields stay trimmed whether they are set
 * directly, parsed or copied. Instances come from a JSONObject, from a streaming JsonReader or
 * from another profile. The companion's factory functions wrap the first two and return null when
 * parsing fails. toJSONObject writes non-empty text fields and always writes the flag, and update
 * copies every field from another profile.
 */
package de.evlator.tele.model

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonUtils
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

open class UserProfile {

    /////////////////////////////////////////////////////////////////////////
    // public Static
    /////////////////////////////////////////////////////////////////////////

    companion object {
        const val TAG = "UserProfile"

        const val PROP_USERNAME = "username"
        const val PROP_EMAIL = "email"
        const val PROP_FIRST_NAME = "firstName"
        const val PROP_LAST_NAME = "lastName"
        const val PROP_BIRTHDAY = "birthday"
        const val PROP_ADDRESS = "address"
        const val PROP_ZIP = "zip"
        const val PROP_CITY = "city"
        const val PROP_PHONE = "phone"
        const val PROP_SALUTATION = "salutation"
        const val PROP_PRIVACY_ACCEPTED = "hasPrivacyNoticeAccepted"

        const val EMPTY = ""

        @Throws(JsonException::class)
        fun fromObject(obj: JSONObject?): UserProfile? = try {
            UserProfile(obj!!)
        } catch (je: JSONException) {
            je.printStackTrace()
            null
        }

        @Throws(JsonException::class)
        fun fromString(string: String?): UserProfile? = try {
            fromObject(JSONObject(string!!))
        } catch (je: JSONException) {
            je.printStackTrace()
            null
        }

        /**
         * Any Throwable, including an IOException for input that is not an object, is printed and
         * turned into null.
         */
        fun fromReader(reader: JsonReader): UserProfile? = try {
            UserProfile(reader)
        } catch (err: Throwable) {
            err.printStackTrace()
            null
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // public member
    /////////////////////////////////////////////////////////////////////////

    var username: String = EMPTY
        set(value) {
            // Every text setter trims, so assigning "  anna " stores "anna".
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var email: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var firstName: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var lastName: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var birthday: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var address: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var zip: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var city: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var phone: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var salutation: String = EMPTY
        set(value) {
            field = Helper.selectNotNull(value, EMPTY).trim()
        }

    var hasPrivacyNoticeAccepted: Boolean = false

    /////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    /////////////////////////////////////////////////////////////////////////

    @Throws(JsonException::class)
    constructor(obj: JSONObject) {
        // A key that is missing, or that gives a null from optString, leaves the field as EMPTY.
        username = JsonUtils.optString(obj, PROP_USERNAME)?.trim() ?: EMPTY
        email = JsonUtils.optString(obj, PROP_EMAIL)?.trim() ?: EMPTY
        firstName = JsonUtils.optString(obj, PROP_FIRST_NAME)?.trim() ?: EMPTY
        lastName = JsonUtils.optString(obj, PROP_LAST_NAME)?.trim() ?: EMPTY
        birthday = JsonUtils.optString(obj, PROP_BIRTHDAY)?.trim() ?: EMPTY
        address = JsonUtils.optString(obj, PROP_ADDRESS)?.trim() ?: EMPTY
        zip = JsonUtils.optString(obj, PROP_ZIP)?.trim() ?: EMPTY
        city = JsonUtils.optString(obj, PROP_CITY)?.trim() ?: EMPTY
        phone = JsonUtils.optString(obj, PROP_PHONE)?.trim() ?: EMPTY
        salutation = JsonUtils.optString(obj, PROP_SALUTATION)?.trim() ?: EMPTY
        // A missing or unreadable flag counts as not accepted.
        hasPrivacyNoticeAccepted = obj.optBoolean(PROP_PRIVACY_ACCEPTED, false)
    }

    @Throws(JsonException::class, IOException::class)
    constructor(reader: JsonReader) {
        // Fails at once unless the next token opens an object, before any field is assigned.
        reader.optBeginObject().takeIf { it }
            ?: throw IOException("Error reading UserProfile from reader")

        // Keys may arrive in any order; a key that appears twice keeps its last value, and absent
        // keys keep their defaults.
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                PROP_USERNAME -> username = reader.optString()?.trim() ?: EMPTY
                PROP_EMAIL -> email = reader.optString()?.trim() ?: EMPTY
                PROP_FIRST_NAME -> firstName = reader.optString()?.trim() ?: EMPTY
                PROP_LAST_NAME -> lastName = reader.optString()?.trim() ?: EMPTY
                PROP_BIRTHDAY -> birthday = reader.optString()?.trim() ?: EMPTY
                PROP_ADDRESS -> address = reader.optString()?.trim() ?: EMPTY
                PROP_ZIP -> zip = reader.optString()?.trim() ?: EMPTY
                PROP_CITY -> city = reader.optString()?.trim() ?: EMPTY
                PROP_PHONE -> phone = reader.optString()?.trim() ?: EMPTY
                PROP_SALUTATION -> salutation = reader.optString()?.trim() ?: EMPTY
                PROP_PRIVACY_ACCEPTED -> hasPrivacyNoticeAccepted = reader.optBoolean(false) ?: false
                else -> {
                    Log.w(TAG, "unused key found @ reading userProfile, key = $key")
                    // Skipping the value keeps the reader positioned at the next key, so unknown
                    // properties do not break the loop.
                    reader.skipValue()
                }
            }
        }

        // Consumes the closing brace so a caller can go on reading whatever follows this object in
        // the stream.
        reader.endObject()
    }

    constructor(source: UserProfile) {
        // Builds a copy by running every field through the same setters as update.
        update(source)
    }

    /////////////////////////////////////////////////////////////////////////
    // public Method(s)
    /////////////////////////////////////////////////////////////////////////

    @Throws(JSONException::class)
    open fun toJSONObject(): JSONObject {
        val json = JSONObject()

        if (username.isNotEmpty()) json.put(PROP_USERNAME, username)
        if (email.isNotEmpty()) json.put(PROP_EMAIL, email)
        if (firstName.isNotEmpty()) json.put(PROP_FIRST_NAME, firstName)
        if (lastName.isNotEmpty()) json.put(PROP_LAST_NAME, lastName)
        if (birthday.isNotEmpty()) json.put(PROP_BIRTHDAY, birthday)
        if (address.isNotEmpty()) json.put(PROP_ADDRESS, address)
        if (zip.isNotEmpty()) json.put(PROP_ZIP, zip)
        if (city.isNotEmpty()) json.put(PROP_CITY, city)
        if (phone.isNotEmpty()) json.put(PROP_PHONE, phone)
        if (salutation.isNotEmpty()) json.put(PROP_SALUTATION, salutation)
        // The flag is written even when false.
        json.put(PROP_PRIVACY_ACCEPTED, hasPrivacyNoticeAccepted)

        return json
    }

    open fun edit(): EditUserProfile = EditUserProfile(this)

    /**
     * Returns this so a copy can be chained; assigning through the setters trims again, which
     * changes nothing for values that are already trimmed.
     */
    fun update(source: UserProfile): UserProfile {
        username = source.username
        email = source.email
        firstName = source.firstName
        lastName = source.lastName
        birthday = source.birthday
        address = source.address
        zip = source.zip
        city = source.city
        phone = source.phone
        salutation = source.salutation
        hasPrivacyNoticeAccepted = source.hasPrivacyNoticeAccepted
        return this
    }
}
