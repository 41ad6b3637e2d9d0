/*
 * Collects the showings of one movie at one theater. A presentation gets a locally generated id
 * from Movie.getNextUniqueId. Its theater id, archive id and first showing come from a playtime
 * JSON, and its title from movie JSON. More playtime objects can be merged in through
 * addPlayTimeFromJson, which skips empty times and showings already in the list.
 */
package de.evlator.gong.model.cinema;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.evlator.util.JSONUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Presentation {

	static final Presentation[] EMPTY = new Presentation[0];

	public  final long         aId;
	public         String      aTitle;
	@NonNull
	public  ArrayList<Movie.Showing> aShowings = new ArrayList<Movie.Showing>();
	public		   long		   archiveId;
	long		   theaterId;

	private static final String PROP_THEATER_ID	= "theaterId";
	private static final String PROP_DATETIME	= "dateTime";

	private Presentation(@NonNull final JSONObject aPresentationJSONObject) throws JSONException {
		// Only the id is read here; theaterId, archiveId, showings and title are filled by the
		// update methods afterwards.
		aId    = aPresentationJSONObject.getLong("id");
	}

	@Nullable
	public static Presentation fromDetailPlayTimeJson(final @Nullable JSONObject aPresentationJSON) {

		// Null input yields null without attempting a parse.
		if (aPresentationJSON == null) {
			return null;
		}

		try {
			JSONObject showingJSON = new JSONObject();
			// The id comes from a shared counter, not from the input; the input's own id is stored
			// as archiveId instead.
			showingJSON.put("id", Movie.getNextUniqueId());
			Presentation newPresentation = new Presentation(showingJSON);
			newPresentation.updateFromPlayTimeJson(aPresentationJSON);
			return newPresentation;

		} catch (JSONException sPropException) {
			// invalid data, no presentation
		}

		return null;
	}

	private void updateFromPlayTimeJson(@NonNull final JSONObject aPresentationJSON) throws JSONException {

		theaterId   = JSONUtils.toLong   (aPresentationJSON, PROP_THEATER_ID);
		archiveId  = JSONUtils.toLong   (aPresentationJSON, "id");

		addPlayTimeFromJson(aPresentationJSON);
	}

	public void addPlayTimeFromJson(@NonNull final JSONObject aPresentationJSON) throws JSONException {
		// Any failure, including a missing dateTime, is printed and passed on as a JSONException.
		// The existing showings stay as they were.
		try {
			final String  dateTime = aPresentationJSON.getString (PROP_DATETIME);
			final boolean is3D     = aPresentationJSON.optBoolean("is3D", false);
			final boolean isOV     = aPresentationJSON.optBoolean("isOV", false);
			addShowing(dateTime, is3D, isOV);
		} catch (Throwable anException) {
			anException.printStackTrace();
			if (anException instanceof JSONException) {
				throw (JSONException) anException;
			}
			// String.valueOf turns a null message into the text "null", so the wrapped
			// JSONException always has a message and keeps the original as its cause.
			final JSONException jsonException = new JSONException(String.valueOf(anException.getMessage()));
			jsonException.initCause(anException);
			throw jsonException;
		}
	}

	public void updateFromMovieJson(@NonNull final JSONObject aPresentationJSON) {
		aTitle = JSONUtils.optString(aPresentationJSON, "title");
	}

	private void addShowing(final String aDateTime, final boolean aUse3D, final boolean aUseOV) {

		// An empty dateTime adds nothing, and a showing that Movie.Showing.hasShowing already
		// finds in the list is not added twice.
		if (!TextUtils.isEmpty(aDateTime)) {
			Movie.Showing showing = Movie.Showing.createInstance(aDateTime, aUse3D, aUseOV);
			if (!Movie.Showing.hasShowing(aShowings, showing)) {
				aShowings.add(showing);
			}
		}
	}
	
	/**
	 * Compares the generated id, theaterId, title and archiveId but not aShowings, so
	 * presentations that differ only in their showings are equal.
	 */
	@Override
	public boolean equals(final Object aOther) {
		
		if (aOther == this) {
			return true;
		}
		if (aOther instanceof Presentation) {
			final Presentation other = (Presentation) aOther;
			return other.aId == aId &&
					other.theaterId == theaterId &&
					TextUtils.equals(other.aTitle, aTitle) &&
					other.archiveId == archiveId;
		}
		return false;
	}

	/**
	 * Compares element by element in list order, so the same presentations in a different order
	 * give false.
	 */
	public static boolean arraysEquals(@NonNull final ArrayList<Presentation> aArray1, @NonNull final ArrayList<Presentation> aArray2) {
		
		if (aArray1.size() != aArray2.size()) {
			return false;
		}

		for (int i = 0; i < aArray1.size(); i++) {
			if (!aArray1.get(i).equals(aArray2.get(i))) {
				return false;
			}
		}
		
		return true;
	}

}
