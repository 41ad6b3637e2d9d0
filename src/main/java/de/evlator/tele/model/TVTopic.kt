package de.evlator.tele.model

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Built from one JSON object. "id" is required: getInt throws JSONException when it is missing or
 * not numeric. "title" is optional.
 */
class TVTopic @Throws(JsonException::class, JSONException::class) constructor(obj: JSONObject) {
    // ****************************************************************************************************
    // C L A S S   A N D   I N S T A N C E   M E M B E R S
    // ****************************************************************************************************

    // M 0 D E L

    var id = NO_ID
    var title: String?

    // ****************************************************************************************************
    // C O N S T R U C T O R S
    // ****************************************************************************************************

    init {
        id = NO_ID
        id = obj.getInt(PROP_ID)
        title = JsonUtils.optString(obj, PROP_TITLE)
    }

    companion object {
        private const val TAG = "TVTopic"

        // ****************************************************************************************************
        // C L A S S   A N D   I N S T A N C E   M E M B E R S
        // ****************************************************************************************************
        val EMPTY: Array<TVTopic> = arrayOf()

        // D E F A U L T   V A L U E S
        const val NO_ID: Int = -1

        // M 0 D E L
        private val PROP_ID: String = "id".intern()
        private val PROP_TITLE: String = "title".intern()

        // ****************************************************************************************************
        // C O N S T R U C T O R S
        // ****************************************************************************************************
        @JvmStatic
        @Throws(JsonException::class)
        fun fromObject(obj: JSONObject?): TVTopic? {
            // Returns null when parsing throws JSONException. A null obj throws
            // NullPointerException from !!, and this is not caught. JsonException propagates to
            // the caller.
            try {
                return TVTopic(obj!!)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
