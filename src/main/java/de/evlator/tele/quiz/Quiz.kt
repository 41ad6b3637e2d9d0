/*
 * Models one quiz that is built from a JSON object, holds the user's chosen answers, and keeps its
 * question and grade lists. The JSON constructor or fromObject fills the fields and sets the state
 * to QUIZ_STATE_NEW. After that, addAnswer, addAnswers and resetQuiz change the answer map, and
 * getCorrectAnswers checks that map against the questions. The update method merges a newer copy
 * with the same id into this instance field by field and reports whether anything changed. The
 * equals, hashCode and update methods all compare the same set of fields.
 */
package de.evlator.tele.quiz

import android.util.SparseIntArray
import androidx.core.util.putAll
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonUtils
import de.evlator.tele.model.AbstractItemUpdate
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

class Quiz: Comparable<Quiz>, Cloneable {

    /**
     * Stays NO_ID (-1) for a quiz made with the no-argument constructor, and the companion lookups
     * match on this value.
     */
    var id: Int = NO_ID
        private set
    var minimumAge: Int = 0
        private set
    var minimumCorrect: Int = 0
        private set
    var startDate: Int = 0
        private set
    var endDate: Int = 0
        private set
    var image: String? = null
        private set
    var title: String? = null
        private set
    var subTitle: String? = null
        private set
    var extra: String? = null
        private set
    var content: String? = null
        private set
    var disclaimer: String? = null
        private set
    var disclaimerChecked = false
    /**
     * The no-argument constructor leaves the state as QUIZ_STATE_MAX_STATES, and only the JSON
     * constructor sets it to QUIZ_STATE_NEW.
     */
    var state = State.QUIZ_STATE_MAX_STATES
    /**
     * Maps a question id to the chosen answer id, as filled by addAnswer and read by
     * getCorrectAnswers.
     */
    val answers= SparseIntArray()
    val questions: MutableList<Question> = ArrayList<Question>()
    val grades: MutableList<Grade> = ArrayList<Grade>()

    constructor()

    @Throws(JSONException::class, JsonException::class)
    constructor(obj: JSONObject): this() {
        id = obj.getInt(PROP_S_ID)
        minimumAge = obj.getInt((PROP_S_MINIMUM_AGE))
        minimumCorrect = obj.getInt((PROP_S_MINIMUM_CORRECT))
        startDate = obj.getInt((PROP_S_START_DATE))
        endDate = obj.getInt((PROP_S_END_DATE))
        image = JsonUtils.optString(obj, PROP_S_IMAGE)
        title = JsonUtils.optString(obj, PROP_S_TITLE)
        subTitle = JsonUtils.optString(obj, PROP_S_SUBTITLE)
        extra = JsonUtils.optString(obj, PROP_S_EXTRA)
        content = JsonUtils.optString(obj, PROP_S_CONTENT)
        disclaimer = JsonUtils.optString(obj, PROP_S_DISCLAIMER)

        // The questions and grades keys are optional, and when one is absent its list stays empty.
        var array = obj.optJSONArray(PROP_S_QUESTIONS)

        if (array != null) {
            // Each parsed question goes into a scratch list first and is added to the field only
            // after the whole array parses.
            var qs: MutableList<Question> = ArrayList<Question>()
            for (i in 0..<array.length()) {
                qs.add(Question(array.getJSONObject(i)!!))
            }
            questions.addAll(qs)
            qs.clear()
        }

        array = obj.optJSONArray(PROP_S_GRADES)
        if (array != null) {
            var gs: MutableList<Grade> = ArrayList<Grade>()
            for (i in 0..<array.length()) {
                gs.add(Grade(array.getJSONObject(i)!!))
            }
            grades.addAll(gs)
            gs.clear()
        }

        // reset state
        state = State.QUIZ_STATE_NEW
    }

    val questionCount: Int
        get() = questions.size

    val hasDisclaimer: Boolean
        get() = (disclaimer?.isNotBlank() == true)

    /**
     * Copies every field into a fresh Quiz. The answer entries are copied into the clone's own
     * map, and each Question and Grade is cloned, so changes to the clone's lists do not reach
     * this quiz.
     */
    public override fun clone(): Any {
        val clone = Quiz()

        clone.id = this.id
        clone.minimumAge = this.minimumAge
        clone.minimumCorrect = this.minimumCorrect
        clone.image = this.image
        clone.title = this.title
        clone.extra = this.extra
        clone.subTitle = this.subTitle
        clone.content = this.content
        clone.disclaimer = this.disclaimer
        clone.disclaimerChecked = this.disclaimerChecked
        clone.startDate = this.startDate
        clone.endDate = this.endDate
        clone.state = this.state
        clone.answers.putAll(this.answers)

        var qs = if (this.questions.isEmpty()) null else this.questions

        if (qs != null) {
            for (q1 in qs) {
                clone.questions.add(q1.clone())
            }
        }

        var qg: List<Grade>? = if (this.grades.isEmpty()) null else this.grades

        if (qg != null) {
            for (g1 in qg) {
                clone.grades.add(g1.clone())
            }
        }

        return clone
    }

    fun getQuestionWithOrder(order: Int): Question? {
        for (question in questions) {
            if (order == question.getOrder()) {
                return question
            }
        }
        return null
    }

    fun getQuestionById(id: Int): Question? {
        for (question in questions) {
            if (id == question.getId()) {
                return question
            }
        }
        return null
    }

    /**
     * Merges item into this quiz only when item's class is this class or a subclass of it and both
     * ids match; otherwise it returns FAILED and changes nothing. Each differing field is
     * overwritten and turns the result from SAME into UPDATE.
     */
    fun update(item: Quiz): AbstractItemUpdate {
        if (javaClass.isAssignableFrom(item.javaClass) && id == item.id) {
            var result = AbstractItemUpdate.SAME
            if (minimumAge != item.minimumAge) {
                minimumAge = item.minimumAge
                result = AbstractItemUpdate.UPDATE
            }
            if (minimumCorrect != item.minimumCorrect) {
                minimumCorrect = item.minimumCorrect
                result = AbstractItemUpdate.UPDATE
            }
            if (title != item.title) {
                title = item.title
                result = AbstractItemUpdate.UPDATE
            }
            if (subTitle != item.subTitle) {
                subTitle = item.subTitle
                result = AbstractItemUpdate.UPDATE
            }
            if (image != item.image) {
                image = item.image
                result = AbstractItemUpdate.UPDATE
            }
            if (content != item.content) {
                content = item.content
                result = AbstractItemUpdate.UPDATE
            }
            if (extra != item.extra) {
                extra = item.extra
                result = AbstractItemUpdate.UPDATE
            }
            if (disclaimer != item.disclaimer) {
                disclaimer = item.disclaimer
                result = AbstractItemUpdate.UPDATE
            }
            if (startDate != item.startDate) {
                startDate = item.startDate
                result = AbstractItemUpdate.UPDATE
            }
            if (endDate != item.endDate) {
                endDate = item.endDate
                result = AbstractItemUpdate.UPDATE
            }
            if (state != item.state) {
                state = item.state
                result = AbstractItemUpdate.UPDATE
            }
            if (!sameAnswers(answers, item.answers)) {
                answers.clear()
                answers.putAll(item.answers)
                result = AbstractItemUpdate.UPDATE
            }
            if (disclaimerChecked != item.disclaimerChecked) {
                disclaimerChecked = item.disclaimerChecked
                result = AbstractItemUpdate.UPDATE
            }
            // On a change, the list takes item's own Question objects, not clones, so the two
            // quizzes then share those instances.
            if (!Helper.deepEqualTo(questions, item.questions)) {
                questions.clear()
                questions.addAll(item.questions)
                result = AbstractItemUpdate.UPDATE
            }
            if (!Helper.deepEqualTo(grades, item.grades)) {
                grades.clear()
                grades.addAll(item.grades)
                result = AbstractItemUpdate.UPDATE
            }

            return result
        }
        return AbstractItemUpdate.FAILED
    }

    /**
     * Counts correct answers only when every question has exactly one stored answer. For example,
     * with 3 questions and 2 answers the result is 0 even if both answers are right.
     */
    fun getCorrectAnswers(): Int {
        var correct = 0
        if (answers.size() != 0 && !questions.isEmpty() && answers.size() == questions.size) {
            var question: Question?
            for (i in 0..<answers.size()) {
                // The answer key is a question id, and an id that matches no question adds nothing
                // to the count.
                question = getQuestionById(answers.keyAt(i))
                if (question != null && question.isAnswerWithIdCorrect(answers[answers.keyAt(i)])) {
                    correct++
                }
            }
        }
        return correct
    }

    /**
     * Returns the text of the first grade whose number matches, or null when no grade matches.
     */
    fun getGradeTextForNumber(number: Int): String? {
        var gradeText: String? = null
        for (grade in grades) {
            if (number == grade.getGrade()) {
                gradeText = grade.getText()
                break
            }
        }
        return gradeText
    }

    fun addAnswer(questionId: Int, answerId: Int) {
        // Storing an answer for the same question again replaces the earlier answer id.
        answers.put(questionId, answerId)
    }

    fun addAnswers(answers: SparseIntArray) {
        // Replaces the whole answer map instead of merging the new entries into it.
        this.answers.clear()
        this.answers.putAll(answers)
    }

    fun clearAnswers() {
        answers.clear()
    }

    /**
     * Equals the number of answered questions, so with 2 answers stored this returns 2.
     */
    val currentQuestionOrder: Int
        get() = answers.size()

    /**
     * this only reset the quiz answers, if the quiz already got started
     * the user has to answer them again
     * if the quiz is finished it will not be reset
     */
    fun resetQuiz() {
        // A finished quiz keeps its answers and disclaimer flag, and the state itself is never
        // changed here.
        if (state != State.QUIZ_STATE_FINISHED) {
            this.clearAnswers()
            this.disclaimerChecked = false
        }
    }

    override fun compareTo(other: Quiz): Int {
        // Sorts by title only, ignoring case and treating a null title as empty. Two quizzes with
        // the same title therefore compare as 0 even when their other fields differ.
        return String.CASE_INSENSITIVE_ORDER.compare(this.title.orEmpty(), other.title.orEmpty())
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is Quiz) return false
        val other = obj
        if (id != other.id) return false
        if (minimumCorrect != other.minimumCorrect) return false
        if (minimumAge != other.minimumAge) return false
        if (title != other.title) return false
        if (subTitle != other.subTitle) return false
        if (image != other.image) return false
        if (content != other.content) return false
        if (extra != other.extra) return false
        if (disclaimer != other.disclaimer) return false
        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        if (state != other.state) return false
        if (disclaimerChecked != other.disclaimerChecked) return false
        // The answer maps are compared entry by entry because SparseIntArray does not provide
        // content-based equality.
        if (!sameAnswers(answers, other.answers)) return false
        if (questions != other.questions) return false
        if (grades != other.grades) return false

        return true
    }

    /**
     * Combines the same fields that equals compares, in the same 31-multiplier style, so equal
     * quizzes give equal hashes.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + minimumCorrect
        result = 31 * result + minimumAge
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (subTitle?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (extra?.hashCode() ?: 0)
        result = 31 * result + (disclaimer?.hashCode() ?: 0)

        result = 31 * result + startDate
        result = 31 * result + endDate
        result = 31 * result + state.hashCode()
        result = 31 * result + disclaimerChecked.hashCode()
        result = 31 * result + answersHash(answers)
        result = 31 * result + questions.hashCode()
        result = 31 * result + grades.hashCode()
        return result
    }

    /**
     * Compares the two maps position by position, which works because SparseIntArray keeps its
     * keys in ascending order. Two maps with the same entries therefore line up index for index.
     */
    private fun sameAnswers(a: SparseIntArray, b: SparseIntArray): Boolean {
        if (a.size() != b.size()) return false
        for (i in 0..<a.size()) {
            if (a.keyAt(i) != b.keyAt(i) || a.valueAt(i) != b.valueAt(i)) return false
        }
        return true
    }

    /**
     * Folds each key and then its value into the hash. For example, a single entry with key 5 and
     * value 2 gives 31*(31*0+5)+2 = 157, and an empty map gives 0.
     */
    private fun answersHash(a: SparseIntArray): Int {
        var h = 0
        for (i in 0..<a.size()) {
            h = 31 * (31 * h + a.keyAt(i)) + a.valueAt(i)
        }
        return h
    }

    companion object {
        private const val TAG = "Quiz"

        const val NO_ID: Int = -1
        /**
         * A shared zero-length array.
         */
        val EMPTY = arrayOf<Quiz>()

        private val PROP_S_ID: String = "id".intern()
        private val PROP_S_TITLE: String = "title".intern()
        private val PROP_S_SUBTITLE: String = "subTitle".intern()
        private val PROP_S_IMAGE: String = "image".intern()
        private val PROP_S_CONTENT: String = "content".intern()
        /**
         * The extra field is read from the questionsContent key, not from a key named extra.
         */
        private val PROP_S_EXTRA: String = "questionsContent".intern()
        private val PROP_S_QUESTIONS: String = "questions".intern()
        private val PROP_S_MINIMUM_CORRECT: String = "minimumCorrect".intern()
        private val PROP_S_MINIMUM_AGE: String = "minimumAge".intern()
        /**
         * The disclaimer text is read from the disclaimerContent key.
         */
        private val PROP_S_DISCLAIMER: String = "disclaimerContent".intern()
        private val PROP_S_START_DATE: String = "startDate".intern()
        private val PROP_S_END_DATE: String = "endDate".intern()
        private val PROP_S_GRADES: String = "grades".intern()

        @JvmStatic
        @Throws(JsonException::class)
        fun fromObject(obj: JSONObject?): Quiz? {
            try {
                return Quiz(obj!!)
            } catch (e: JSONException) {
                Log.e(TAG, e)
                return null
            }
        }

        @JvmStatic
        fun findItem(item: Quiz, items: MutableList<Quiz>): Quiz? {
            // Matches by id only, so item's other fields play no part in the search.
            return findItem(item.id, items)
        }

        @JvmStatic
        fun findItem(id: Int, items: MutableList<Quiz>): Quiz? {
            val pos = findItemPosition(id, items)
            // Returns the list element itself, or null when findItemPosition reports -1.
            return if (pos != -1) items[pos] else null
        }

        @JvmStatic
        fun findItemPosition(id: Int, items: MutableList<Quiz>): Int {
            val len = items.size
            for (i in 0 until len) {
                if (items[i].id == id) {
                    return i
                }
            }
            return -1
        }

        /**
         * QUIZ_STATE_MAX_STATES is the starting value of a quiz built without JSON, and resetQuiz
         * checks only for QUIZ_STATE_FINISHED.
         */
        enum class State {
            QUIZ_STATE_NEW,
            QUIZ_STATE_IN_PROGRESS,
            QUIZ_STATE_FINISHED,
            QUIZ_STATE_MAX_STATES
        }
    }
}
