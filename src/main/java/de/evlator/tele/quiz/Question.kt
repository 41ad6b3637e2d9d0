/*
 * Models one quiz question and its answer options, built from a JSON object whose answers array
 * becomes Answer instances. The lookup helpers scan that list for a matching answer id, and clone
 * makes a deep copy so the copied list and its answers are separate from the source.
 */
package de.evlator.tele.quiz

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonUtils
import org.json.JSONException
import org.json.JSONObject

public class Question : Cloneable {

    private var id = NO_ID
    fun getId(): Int {
        return id
    }

    private var order = NO_ORDER
    fun getOrder(): Int {
        return order
    }

    private var question: String? = null
    fun getQuestion(): String? {
        return question
    }

    private val answers: MutableList<Answer> = ArrayList<Answer>()
    /**
     * Returns the live list, so callers that add or remove answers change this question directly.
     */
    fun getAnswers(): MutableList<Answer> {
        return answers
    }

    fun getAnswerCount(): Int {
        return answers.size
    }

    fun getAnswerById(id: Int): Answer? {
        for (answer in answers) {
            if (id == answer.getId()) return answer
        }
        return null
    }

    /**
     * Returns false both for an unknown id and for an incorrect answer, so callers cannot tell
     * these cases apart.
     */
    fun isAnswerWithIdCorrect(id: Int): Boolean {
        for (answer in answers) {
            if (id == answer.getId()) return answer.isCorrect()
        }
        return false
    }

    constructor() {}
    @Throws(JSONException::class, JsonException::class)
    constructor(obj: JSONObject) : this() {
        id = obj.getInt(PROP_ID)
        // Unlike id, order is optional, and a missing value becomes -1, the same as NO_ORDER.
        order = obj.optInt(PROP_ORDER, -1)
        question = JsonUtils.optString(obj, PROP_TEXT)
        val jsonAnswers = obj.optJSONArray(PROP_ANSWERS)
        if (jsonAnswers != null) for (i in 0..<jsonAnswers.length()) run {
            val jsonAnswer = jsonAnswers.optJSONObject(i)
            // Array entries that are not JSON objects are skipped, but an object that fails Answer
            // parsing throws and ends the constructor.
            if (jsonAnswer != null) answers.add(Answer(jsonAnswer))
        }
    }

    public override fun clone(): Question {
        val clone = Question()
        clone.id = id
        clone.order = order
        clone.question = question
        val answerClones: MutableList<Answer> = ArrayList<Answer>()
        for (answer in answers) {
            answerClones.add(answer.clone())
        }
        clone.answers.addAll(answerClones)
        return clone
    }

    public companion object {
        private val TAG = Question::class.java.getSimpleName()
        val EMPTY: Array<Question?> = arrayOfNulls<Question>(0)

        public const val NO_ID: Int = -1

        public const val NO_ORDER: Int = -1

        private val PROP_ID = "id"

        private val PROP_ORDER = "order"

        private val PROP_TEXT = "text"

        private val PROP_ANSWERS = "answers"
    }
}
