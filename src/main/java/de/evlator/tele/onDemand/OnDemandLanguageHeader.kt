/*
 * Builds a language filter entry that acts as a sub-group header. Both factories put the given id
 * and title into a fresh JSONObject under the FilterBase keys and pass it to the private
 * constructor, which hands it to FilterInteger with FilterType.LANGUAGE.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log
import org.json.JSONException
import org.json.JSONObject

class OnDemandLanguageHeader private constructor(o: JSONObject) : FilterInteger(o, FilterType.LANGUAGE), IFilterSubGroup {
    /**
     * Names the IFilterSubGroup implementation of this member explicitly.
     */
    override fun isFilterSubGroup(): Boolean = super<IFilterSubGroup>.isFilterSubGroup()

    companion object {
        private const val TAG = "OnDemandLanguageHeader"

        @Throws(JSONException::class)
        fun createLanguageHeader(headerId: Int, headerTitle: String): OnDemandLanguageHeader {
            val json = JSONObject()
            json.put(FilterBase.PROP_ID, headerId)
            json.put(FilterBase.PROP_NAME, headerTitle)
            return OnDemandLanguageHeader(json)
        }

        // Same result as createLanguageHeader, but a JSONException is logged and null is returned
        // instead of thrown.
        fun createLanguageHeaderNoThrow(headerId: Int, headerTitle: String): OnDemandLanguageHeader? {
            try {
                val json = JSONObject()
                json.put(FilterBase.PROP_ID, headerId)
                json.put(FilterBase.PROP_NAME, headerTitle)
                return OnDemandLanguageHeader(json)
            } catch (e: JSONException) {
                Log.e(TAG, "Error creating LanguageHeader!")
                e.printStackTrace()
            }
            return null
        }
    }
}
