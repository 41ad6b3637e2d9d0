/*
 * Holds one possible answer to a quiz question, read from a JSON object, with clone making a
 * field-by-field copy.
 */
package de.evlator.gong.model;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mögliche Antwort auf eine Quizfrage
 */
public class Answer {

	public String text;

	public int order;

	public int id;

	public boolean isCorrect;

	public Answer(final JSONObject pJSON) throws JSONException {
		super();

		text = Helper.selectNotEmpty(JSONUtils.optString(pJSON, "text"));
		// order and id fall back to -1 when absent, but a missing isCorrect key makes get throw
		// JSONException.
		order = JSONUtils.getInt(pJSON, "order", -1);
		id = JSONUtils.getInt(pJSON, "id", -1);
		isCorrect = JSONUtils.toBoolean(pJSON.get("isCorrect"));
	}

	private Answer() {
		super();
	}

	@Override
	public Answer clone() {
		Answer lResult = new Answer();

		lResult.text = text;
		lResult.order = order;
		lResult.isCorrect = isCorrect;
		lResult.id = id;

		return lResult;
	}


}
