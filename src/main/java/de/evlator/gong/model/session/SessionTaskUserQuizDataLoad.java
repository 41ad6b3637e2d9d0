/*
 * Loads a user's quiz data from the server: a map of given answers keyed by question id, and
 * whether the disclaimer was checked. The getters read what onProcess stored. A JSON error sets
 * the processing error state and an error message, while success sets a received-data message.
 */
package de.evlator.gong.model.session;

import android.util.SparseIntArray;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ladet vom Server die Quiz-Nutzerdaten.
 * Optional können auch Disclaimer und Antworten geladen werden.
 *
 */
class SessionTaskUserQuizDataLoad extends HttpClientTask
{
	private boolean disclaimer;
	/**
	 * Null when the reply has no answers or an empty answers array.
	 */
	private SparseIntArray answers;
	private String outMessage;
	public JSONArray data;

	@Override
	public void onProcess (InputStream aInputStream) throws IOException
	{
		try {

			// Antworten auswerten
			final String   contents = StreamUtil.getContent(aInputStream);
			final JSONObject obj     = new JSONObject(contents);

			if(obj!=null) {
				JSONArray answersJSON = obj.optJSONArray("answers");
				if(answersJSON != null && answersJSON.length()>0) {
					answers = new SparseIntArray();
					for(int i=0; i<answersJSON.length(); i++)
					{
						JSONObject answerJSON = answersJSON.getJSONObject(i);
						// Answers whose answerId is missing or not above zero are skipped. For
						// example, questionId 3 with answerId 0 adds nothing, while answerId 2
						// stores 3 mapped to 2.
						if (answerJSON!=null && answerJSON.optInt("answerId")>0) {
							answers.put(answerJSON.getInt("questionId"), answerJSON.getInt("answerId"));
						}
					}
				}
				disclaimer = JSONUtils.optBoolean(obj, "disclaimer");
			}
			outMessage = "Daten empfangen";
		}
		catch (JSONException e) {
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
			outMessage = "Beim Empfang der Daten ist ein Fehler aufgetreten.";
			return;
		}
	}

	public SparseIntArray getAnswers() {
		return answers;
	}

	public boolean hasDisclaimerChecked() {
		return disclaimer;
	}

	public String getMessage ()
	{
		return outMessage;
	}
}
