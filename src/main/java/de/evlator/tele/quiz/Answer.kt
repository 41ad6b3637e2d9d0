/*
 * Holds one quiz answer option read from a JSON object, with id and order required as integers and
 * the text and correct flag read through the JsonUtils optional getters. An instance built with no
 * arguments keeps the NO_ID and NO_ORDER markers. clone copies every field into a new instance.
 */
package de.evlator.tele.quiz

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonUtils
import org.json.JSONException
import org.json.JSONObject

public class Answer : Cloneable {
    private var id = NO_ID
    fun getId(): Int {
        return id
    }

    private var order = NO_ORDER
    fun getOrder(): Int {
        return order
    }

    private var text: String? = null
    fun getText(): String? {
        return text
    }

    private var isCorrect = false
    fun isCorrect(): Boolean {
        return isCorrect
    }

    constructor() {}
    @Throws(JsonException::class, JSONException::class)
    constructor(obj: JSONObject) : this() {
        // getInt throws JSONException when id or order is missing or not numeric, so a malformed
        // answer stops parsing.
        id = obj.getInt(PROP_ID)
        order = obj.getInt(PROP_ORDER)
        text = JsonUtils.optString(obj, PROP_TEXT)
        isCorrect = JsonUtils.optBoolean(obj, PROP_IS_CORRECT)
    }

    public override fun clone(): Answer {
        val clone: Answer = Answer()
        clone.id = id
        clone.order = order
        clone.text = text
        clone.isCorrect = isCorrect
        return clone
    }

    public companion object {
        private val TAG: String = Answer::class.java.getSimpleName()
        private val PROP_ID: String = "id"

        private val PROP_ORDER: String = "order"
        private val PROP_TEXT: String = "text"
        private val PROP_IS_CORRECT: String = "isCorrect"
        public val EMPTY: Array<Answer?> = arrayOfNulls<Answer>(0)
        public const val NO_ID: Int = -1
        public const val NO_ORDER: Int = -1
    }
}
