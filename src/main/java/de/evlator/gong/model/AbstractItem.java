package de.evlator.gong.model;

import android.support.annotation.NonNull;

import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class
 *
 */
public class AbstractItem<T extends AbstractItem<?>> implements Comparable<AbstractItem<?>> {

	static final String PROP_ID = "id";
	static final String PROP_NAME = "name";

	/**
	 * Item name
	 */
	String mName;

	/**
	 * Not to be instantiated.
	 */
	AbstractItem() {
	}

	/**
	 * @param pJson
	 * @throws JSONException
	 */
	AbstractItem(final JSONObject pJson) throws JSONException {
		this(pJson, PROP_NAME);
	}

	/**
	 * @param pJson
	 * @param pPropName
	 * @throws JSONException
	 */
	AbstractItem(final JSONObject pJson, final String pPropName) throws JSONException {
		super();
		mName = JSONUtils.toNotNullString(pJson.get(pPropName));
	}

	public String getName() {
		return mName;
	}

	/**
	 * @param pItem
	 * @return Gibt an, ob sich das Item gegenüber pItem geändert hat.
	 */
	public AbstractItemUpdate update(final T pItem) {
		AbstractItemUpdate lResult;

		// Null-safe comparison: the reference check covers both being null, and equals covers
		// equal text.
		if ((mName != pItem.mName) && ((mName == null) || !mName.equals(pItem.mName))) {
			mName = pItem.mName;
			lResult = AbstractItemUpdate.UPDATE;
		} else {
			lResult = AbstractItemUpdate.SAME;
		}

		return lResult;
	}

	/**
	 * @param pJSON
	 * @throws JSONException
	 * @hide
	 */
	void toJSONObject(final JSONObject pJSON) throws JSONException {
		pJSON.put(PROP_NAME, mName);
	}

	/**
	 * @return JSON Repräsentation
	 * @hide
	 */
	public JSONObject toJSONObject() throws JSONException {
		final JSONObject lJSON = new JSONObject();

		toJSONObject(lJSON);

		return lJSON;
	}

	/**
	 * Vergleicht Items anhand ihres Namens
	 */
	@Override
	public int compareTo(@NonNull final AbstractItem<?> pItem) {
		// String.CASE_INSENSITIVE_ORDER throws on a null name.
		return String.CASE_INSENSITIVE_ORDER.compare(getName(), pItem.getName());
	}
}
