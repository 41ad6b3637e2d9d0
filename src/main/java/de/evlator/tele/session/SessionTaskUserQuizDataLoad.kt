/*
 * Reads the user's saved quiz answers and a disclaimer flag from a JSON object sent by the server.
 * The base client task gets the address from buildURL and streams the response through a
 * JsonReader into onProcess. Results land in outAnswers and disclaimer, and failures set
 * processingError and processingErrorMsg.
 */
package de.evlator.tele.session

import android.util.SparseIntArray
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.jalvevia.R
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException

/**
 * Class used by [SessionHandler] for handling the load of the user quiz data from the webserver.
 *
 */
class SessionTaskUserQuizDataLoad : AbstractClientTask() {

    /**
     * Returns a sparse array with the loaded question/answers.
     * Key is the question id, value the answer id.
     */
    var outAnswers: SparseIntArray? = null
        private set

    /** Returns `true` if user sees the disclaimer else `false`. */
    var disclaimer: Boolean = false
        private set

    @Throws(MalformedURLException::class)
    override fun buildURL(): URL {
        // The URL is read from SessionHandler on each call rather than stored in the task.
        return URL(SessionHandler.urlUserQuizDataLoad)
    }

    @Throws(JsonException::class, IOException::class, JSONException::class)
    override fun onProcess(reader: JsonReader) {
        // begin object
        if (!reader.optBeginObject()) {
            // A reply that does not start with a JSON object is a processing error, which leaves
            // outAnswers null and disclaimer false.
            logMe("Error processing data in SessionTaskUserQuizDataLoad")
            processingError = true
            processingErrorMsg = "Error processing data"
            return
        }

        try {
            // properties
            var name: String?

            while (reader.hasNext()) {
                name = reader.nextName()
                if (JSON_PROP_ANSWERS == name) {
                    // answers
                    if (reader.optBeginArray()) {
                        val answers = SparseIntArray()
                        while (reader.hasNext()) {
                            val answer = reader.optJSONObject()
                            // Entries without a positive answerId are skipped. For example,
                            // {"questionId":3,"answerId":0} is dropped, while
                            // {"questionId":3,"answerId":7} maps 3 to 7. A later duplicate
                            // questionId replaces the earlier answer.
                            if (answer != null && answer.optInt(JSON_PROP_ANSWER_ID) > 0) {
                                answers.put(answer.getInt(JSON_PROP_QUESTION_ID), answer.getInt(JSON_PROP_ANSWER_ID))
                            }
                        }
                        reader.endArray()
                        // outAnswers is set only when answers is an array; an empty array yields
                        // an empty, non-null map.
                        this.outAnswers = answers
                    }
                } else if (JSON_PROP_DISCLAIMER == name) {
                    // disclaimer
                    this.disclaimer = reader.optBoolean(false)
                } else {
                    // Unknown keys are skipped whole, so extra server fields do not break parsing.
                    logMe("unknown element = $name found in SessionTaskUserQuizDataLoad")
                    reader.skipValue()
                }
            }
        } catch (e: JsonException) {
            // After a streaming error, endObject is not called, and any answers stored before the
            // failure stay in outAnswers.
            e.printStackTrace()
            processingError = true
            processingErrorMsg = ContextProvider.anyContext.getString(R.string.error_receiving_data)
            return
        }

        reader.endObject()

    }

    companion object {

        /** Used for logging. */
        private const val TAG = "SessionTaskUserQuizDataLoad"

        private const val JSON_PROP_ANSWERS = "answers"
        private const val JSON_PROP_ANSWER_ID = "answerId"
        private const val JSON_PROP_QUESTION_ID = "questionId"
        private const val JSON_PROP_DISCLAIMER = "disclaimer"

        private fun logMe(msg: String) {
            if (android.util.Log.isLoggable("Pit_SESSION_HANDLER", android.util.Log.DEBUG)) {
                android.util.Log.println(android.util.Log.DEBUG, "Pit_SESSION_HANDLER", msg)
            }
        }
    }
}
