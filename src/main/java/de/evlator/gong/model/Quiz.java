/*
 * Models a quiz read from JSON, with its questions, answer options and grade texts, together with
 * the user's progress: a state, a map from question id to chosen answer id, and a disclaimer flag.
 * The JSON constructor starts every quiz in QUIZ_STATE_NEW with an empty answer map, and
 * addAnswer, clearAnswers and resetQuiz then change that progress. getCorrectAnswers scores the
 * map against the questions, and getGradeTextForNumber turns a number into a grade text. update
 * merges only the user fields from a same-id copy, while clone copies content and progress into a
 * new instance.
 */
package de.evlator.gong.model;

import android.util.SparseIntArray;

import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quiz extends AbstractItem<Quiz> {

    public static final Quiz[] EMPTY = new Quiz[0];

    private static final String PROP_S_ID = "id".intern();
    private static final String PROP_S_TITLE = "title".intern();
    private static final String PROP_S_SUBTITLE = "subTitle".intern();
    private static final String PROP_S_IMAGE = "image".intern();
    private static final String PROP_S_CONTENT = "content".intern();
    private static final String PROP_S_EXTRA = "questionsContent".intern();
    private static final String PROP_S_QUESTIONS = "questions".intern();
    private static final String PROP_S_MINIMUM_CORRECT = "minimumCorrect".intern();
    private static final String PROP_S_MINIMUM_AGE = "minimumAge".intern();
    private static final String PROP_S_DISCLAIMER = "disclaimerContent".intern();
    private static final String PROP_S_START_DATE = "startDate".intern();
    private static final String PROP_S_END_DATE = "endDate".intern();
    private static final String PROP_S_GRADES = "grades".intern();

    /**
     * One question with its answer options; order is held apart from id, and Quiz finds questions
     * by either through getQuestionWithOrder and getQuestionById.
     */
    public class Question {
        public int id;
        public int order;
        public String question;
        public Answer[] answers;

        public Question(JSONObject json) throws JSONException {
            // A missing id key throws through org.json's get, while a missing order falls back to
            // the -1 passed to getInt.
            id = JSONUtils.toInt(json.get("id"));
            order = JSONUtils.getInt(json, "order", -1);
            question = Helper.selectNotEmpty(JSONUtils.optString(json, "text"));
            // Answer parsen
            JSONArray jsonArray = json.optJSONArray("answers");
            // A missing or empty answers array leaves a zero-length array rather than null, so
            // after JSON parsing answers is never null.
            if (jsonArray != null && jsonArray.length() > 0) {
                answers = new Answer[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        answers[i] = new Answer(jsonObject);
                    }
                }
            } else {
                answers = new Answer[0];
            }
        }

        private Question() {
        }

        @Override
        public Question clone() {
            Question result = new Question();
            result.id = id;
            result.order = order;
            result.question = question;
            // Antworten klonen
            if (answers != null && answers.length > 0) {
                result.answers = new Answer[answers.length];
                for (int i = 0; i < answers.length; ++i) {
                    result.answers[i] = answers[i].clone();
                }
            }

            return result;
        }

        public int getAnswerCount() {
            if (answers != null && answers.length > 0) {
                return answers.length;
            }

            return 0;
        }

        /**
         * Returns the first answer with the given id, or null when none matches or there are no
         * answers.
         */
        public Answer getAnswerById(int answerId) {
            if (answers != null && answers.length > 0) {
                for (Answer a : answers) {
                    if (a.id == answerId) {
                        return a;
                    }
                }
            }

            return null;
        }

        /**
         * Looks up the answer by id and returns its isCorrect flag; an unknown id or an empty list
         * counts as wrong.
         */
        public boolean isAnswerWithIdCorrect(int answerId) {
            if (answers != null && answers.length > 0) {
                for (Answer a : answers) {
                    if (a.id == answerId) {
                        return a.isCorrect;
                    }
                }
            }

            return false;
        }
    }

    /**
     * A grade number paired with its text, matched by getGradeTextForNumber.
     */
    public class Grade {
        public int grade;
        public String text;

        public Grade(JSONObject json) throws JSONException {
            grade = JSONUtils.toInt(json.get("grade"));
            text = Helper.selectNotEmpty(JSONUtils.optString(json, "content"));
        }

        private Grade() {
        }

        @Override
        public Grade clone() {
            Grade result = new Grade();
            result.grade = grade;
            result.text = text;

            return result;
        }
    }

    /**
     * Only QUIZ_STATE_NEW is set by the code here, in the JSON constructor; other values come in
     * through setState or update.
     */
    public enum State {
        QUIZ_STATE_NEW,
        QUIZ_STATE_IN_PROGRESS,
        QUIZ_STATE_FINISHED,
        QUIZ_STATE_MAX_STATES
    }

    private int aId;
    private String aTitle;
    private String aImage;
    private String aExtra;
    private Question[] aQuestions;
    private int aMinimumCorrect;
    private int aMinimumAge;
    private String aSubTitle;
    private String aContent;
    private String aDisclaimer;
    private int aStartDate;
    private int aEndDate;
    private Grade[] aGrades;

    // Benutzervariablen
    private State aState;
    /**
     * Keys are question ids and values the chosen answer ids; there is at most one entry per
     * question, since put replaces an earlier answer to the same question.
     */
    private SparseIntArray aAnswers;
    private boolean aDisclaimerChecked;

    // Privater Klon-Konstruktor
    private Quiz() {
        // The clone constructor starts with an empty answer map. clone() copies the answers into it.
        aAnswers = new SparseIntArray();
    }

    // JSON-Konstruktor
    protected Quiz(JSONObject json) throws JSONException {
        super(json, PROP_S_TITLE);
        aAnswers = new SparseIntArray();
        // Like News, the keys read through get (id, minimum age, minimum correct, start date, end
        // date) must be present, or a JSONException ends the parse.
        aId = JSONUtils.toInt(json.get(PROP_S_ID), -1);
        aMinimumAge = JSONUtils.toInt(json.get(PROP_S_MINIMUM_AGE), 0);
        aMinimumCorrect = JSONUtils.toInt(json.get(PROP_S_MINIMUM_CORRECT), 0);
        aImage = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_IMAGE));
        aTitle = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_TITLE));
        aExtra = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_EXTRA));
        aSubTitle = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_SUBTITLE));
        aContent = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_CONTENT));
        aDisclaimer = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_DISCLAIMER));
        aStartDate = JSONUtils.toInt(json.get(PROP_S_START_DATE), -1);
        aEndDate = JSONUtils.toInt(json.get(PROP_S_END_DATE), -1);
        JSONArray jsonArray = json.optJSONArray(PROP_S_QUESTIONS);
        // Unlike Question.answers, a missing or empty questions or grades array leaves the field
        // null, which is why getQuestionCount, the finders and clone all check for null.
        if (jsonArray != null && jsonArray.length() > 0) {
            aQuestions = new Question[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    aQuestions[i] = new Question(jsonObject);
                }
            }
        }
        jsonArray = json.optJSONArray(PROP_S_GRADES);
        if (jsonArray != null && jsonArray.length() > 0) {
            aGrades = new Grade[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    aGrades[i] = new Grade(jsonObject);
                }
            }
        }
        // Every parsed quiz begins as new with no answers and the disclaimer unchecked, whatever
        // the JSON holds.
        aState = State.QUIZ_STATE_NEW;
    }

    public static Quiz fromObject(JSONObject json) throws JSONException {
        return new Quiz(json);
    }

    public static Quiz fromObjectNoThrow(JSONObject json) {
        try {
            return fromObject(json);
        } catch (JSONException ex) {
            Log.e(Quiz.class, ex);
        }

        return null;
    }

    @Override
    public Quiz clone() {
        // The clone copies the content, the state and the disclaimer flag. Questions and grades
        // are deep-copied. The answers are copied into the result's own map.
        Quiz result = new Quiz();
        result.aId = aId;
        result.aMinimumAge = aMinimumAge;
        result.aMinimumCorrect = aMinimumCorrect;
        result.aImage = aImage;
        result.aTitle = aTitle;
        result.aExtra = aExtra;
        result.aSubTitle = aSubTitle;
        result.aContent = aContent;
        result.aDisclaimer = aDisclaimer;
        result.aDisclaimerChecked = aDisclaimerChecked;
        result.aStartDate = aStartDate;
        result.aEndDate = aEndDate;
        result.aState = aState;
        if (aAnswers != null) {
            result.aAnswers = aAnswers.clone();
        }
        // Fragen klonen
        if (aQuestions != null && aQuestions.length > 0) {
            result.aQuestions = new Question[aQuestions.length];
            for (int i = 0; i < aQuestions.length; ++i) {
                result.aQuestions[i] = aQuestions[i].clone();
            }
        }
        // Noten klonen
        if (aGrades != null && aGrades.length > 0) {
            result.aGrades = new Grade[aGrades.length];
            for (int i = 0; i < aGrades.length; ++i) {
                result.aGrades[i] = aGrades[i].clone();
            }
        }

        return result;
    }

    public int getId() {
        return aId;
    }

    public String getTitle() {
        return aTitle;
    }

    public String getImage() {
        return aImage;
    }

    public String getExtra() {
        return aExtra;
    }

    public Question[] getQuestions() {
        return aQuestions;
    }

    public int getMinimumCorrect() {
        return aMinimumCorrect;
    }

    public int getMinimumAge() {
        return aMinimumAge;
    }

    public String getSubTitle() {
        return aSubTitle;
    }

    public String getContent() {
        return aContent;
    }

    public String getDisclaimer() {
        return aDisclaimer;
    }

    public int getStartDate() {
        return aStartDate;
    }

    public int getEndDate() {
        return aEndDate;
    }

    public Grade[] getGrades() {
        return aGrades;
    }

    public State getState() {
        return aState;
    }

    public void setState(State state) {
        aState = state;
    }

    public int getQuestionCount() {
        if (aQuestions != null && aQuestions.length > 0) {
            return aQuestions.length;
        }

        return 0;
    }

    /**
     * Returns the first question whose order equals the argument; questions parsed without an
     * order carry -1, so asking for -1 may match them.
     */
    public final Question getQuestionWithOrder(int order) {
        if (aQuestions != null && aQuestions.length > 0) {
            // Finde die richtige Frage
            for (Question q : aQuestions) {
                if (q.order == order) {
                    return q;
                }
            }
        }

        return null;
    }

    public final Question getQuestionById(int questionId) {
        if (aQuestions != null && aQuestions.length > 0) {
            // Finde die richtige Frage
            for (Question q : aQuestions) {
                if (q.id == questionId) {
                    return q;
                }
            }
        }

        return null;
    }

    /**
     * Delegates to the id lookup; item is dereferenced directly, so it must be non-null.
     */
    public static final Quiz findItem(Quiz item, Quiz[] items) {
        return findItem(item.getId(), items);
    }

    public static final Quiz findItem(int itemId, Quiz[] items) {
        int position = findItemPosition(itemId, items);
        if (position != -1) {
            return items[position];
        }

        return null;
    }

    /**
     * Same first-match scan as in News: null slots are skipped, and -1 means no match or a null
     * array.
     */
    public static final int findItemPosition(int itemId, Quiz[] items) {
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                Quiz item = items[i];
                if (item != null) {
                    if (item.aId == itemId) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * SparseIntArray keeps its keys sorted ascending, so comparing both maps index by index is
     * enough to tell equal contents. Two null maps count as equal, a single null as different.
     */
    private static boolean sameAnswers(SparseIntArray a, SparseIntArray b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); ++i) {
            if (a.keyAt(i) != b.keyAt(i) || a.valueAt(i) != b.valueAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public AbstractItemUpdate update(Quiz item) {
        AbstractItemUpdate result = AbstractItemUpdate.FAILED; // Items sind nicht identisch
        // Klassentyp und Id passen überein
        if (getClass().isAssignableFrom(item.getClass()) && aId == item.getId()) {
            result = super.update(item); // Sind die Daten in AbstractItem alle identisch?
            if (result != AbstractItemUpdate.FAILED) {
                // Nein, nun sind alle Datenfelder von Quiz abzugleichen.
                if (aState != item.getState()) {
                    aState = item.getState();
                    result = AbstractItemUpdate.UPDATE;
                }
                // On a difference the reference to item's map is taken over, not copied, so both
                // quizzes then share one answer map and later addAnswer calls on either show in
                // both.
                if (!sameAnswers(aAnswers, item.getAnswers())) {
                    aAnswers = item.getAnswers();
                    result = AbstractItemUpdate.UPDATE;
                }
                if (aDisclaimerChecked != item.hasDisclaimerChecked()) {
                    aDisclaimerChecked = item.hasDisclaimerChecked();
                    result = AbstractItemUpdate.UPDATE;
                }
            }
        }

        return result;
    }

    public int getCorrectAnswers(SparseIntArray answers) {
        int result = 0;
        // Scoring only happens when the answer count equals the question count; otherwise the
        // result is 0. Example: questions 10, 11, 12 and answers {10→100, 11→105, 12→107}, where
        // 100 and 107 are correct, give 2; with only {10→100, 11→105} the size check fails and 0
        // comes back.
        if (answers != null && answers.size() > 0 && aQuestions != null && aQuestions.length > 0 && answers.size() == aQuestions.length) {
            int n = answers.size();
            for (int i = 0; i < n; ++i) {
                // Finde richtige Frage
                Question q = getQuestionById(answers.keyAt(i));
                if (q != null) {
                    // Finde, ob richtige Antwort
                    if (q.isAnswerWithIdCorrect(answers.get(answers.keyAt(i)))) {
                        // Richtig
                        ++result;
                    }
                }
            }
        }

        return result;
    }

    public int getCorrectAnswers() {
        return getCorrectAnswers(aAnswers);
    }

    /**
     * Returns the text of the first grade whose number matches, or an empty string when there are
     * no grades or none matches.
     */
    public String getGradeTextForNumber(int number) {
        String result = "";
        if (aGrades != null && aGrades.length > 0) {
            int n = aGrades.length;
            for (int i = 0; i < n; ++i) {
                if (aGrades[i].grade == number) {
                    result = aGrades[i].text;
                    break;
                }
            }
        }

        return result;
    }

    ///////////////////
    // Userfunktionen
    ///////////////////
    public void addAnswer(int questionId, int answerId) {
        // The map is created on demand, since addAnswers can have set it to null.
        if (aAnswers == null) {
            aAnswers = new SparseIntArray();
        }
        aAnswers.put(questionId, answerId);
    }

    /**
     * Stores the caller's map itself, not a copy, and accepts null; later changes on either side
     * affect the same map.
     */
    public void addAnswers(SparseIntArray answers) {
        aAnswers = answers;
    }

    public void clearAnswers() {
        if (aAnswers == null) {
            aAnswers = new SparseIntArray();
        } else {
            aAnswers.clear();
        }
    }

    public SparseIntArray getAnswers() {
        return aAnswers;
    }

    /**
     * Counts the answers given so far, 0 when there is no map; after addAnswer for two different
     * questions it returns 2, but answering the same question twice still counts once.
     */
    public int getCurrentQuestionOrder() {
        if (aAnswers == null) {
            return 0;
        }
        return aAnswers.size();
    }

    /**
     * True only for a non-null, non-empty disclaimer text.
     */
    public boolean hasDisclaimer() {
        return (aDisclaimer != null && aDisclaimer.length() > 0);
    }

    public boolean hasDisclaimerChecked() {
        return aDisclaimerChecked;
    }

    public void setDisclaimerChecked(boolean value) {
        aDisclaimerChecked = value;
    }

    public void resetQuiz() {
        // A finished quiz keeps its answers and disclaimer flag; otherwise both are reset, while
        // the state itself is left as it is.
        if (aState != State.QUIZ_STATE_FINISHED) {
            clearAnswers();
            aDisclaimerChecked = false;
        }
    }
}
