/*
 * Pairs a numeric grade with its text, parsed from JSON where grade is required and the text comes
 * from the content key; clone copies both fields into a new instance.
 */
package de.evlator.tele.quiz

import de.evlator.jsonx.JsonUtils
import org.json.JSONException
import org.json.JSONObject

public class Grade : Cloneable {

    private var grade: Int = NO_GRADE
    fun getGrade(): Int {
        return grade
    }


    private var text: String? = null
    fun getText(): String? {
        return text
    }


    constructor() {}
    @Throws(JSONException::class)
    constructor(obj: JSONObject) : this() {
        grade = obj.getInt(PROP_GRADE)
        // The text is read from PROP_CONTENT, so a JSON key named text is never read here.
        text = JsonUtils.optString(obj, PROP_CONTENT)
    }

    public override fun clone(): Grade {
        val clone: Grade = Grade()
        clone.grade = grade
        clone.text = text
        return clone
    }

    public companion object {
        private val TAG: String = Grade::class.java.getSimpleName()
        val EMPTY: Array<Grade?> = arrayOfNulls<Grade>(0)

        public const val NO_GRADE: Int = -1

        private val PROP_GRADE: String = "grade"

        private val PROP_CONTENT: String = "content"
    }
}
