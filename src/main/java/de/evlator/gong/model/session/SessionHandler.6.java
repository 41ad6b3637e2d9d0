package de.evlator.gong.model.session;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.Quiz;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.net.http.HttpClient;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHandler {

	/*
	_
	_ dynamic vars
	_____________________________________________________________________________________________
	*/

	private Context aContext;
	private AbstractSession aSession;

	/**
	 * Listener callbacks are delivered through this handler. The handle* methods that do network
	 * work run on aBackgroundHandler, and each request pairs a background message code with
	 * foreground success and failure codes.
	 */
	private Handler aForegroundHandler;
	private Handler aBackgroundHandler;

	/*
	_
	_ API calls
	_____________________________________________________________________________________________
	*/

	private final String aUrlUserQuizDataSave;
	private final String aUrlOnDemandData;
	private final String aUrlOnDemandItems;
	private final String aUrlOnDemandDetails;
	private final String aUrlOnDemandModifyWatchlist;
	private final String aUrlOnDemandHighlights;
	private final String aUrlOnDemandNewItems;

	/*
	_
	_ user quiz data save
	_____________________________________________________________________________________________
	*/
	private static class UserQuizSaveData {

		SparseIntArray inAnswers;
		boolean inDisclaimer;
		UserQuizSaveListener inListener;
		int inQuizId;
		String outMessage;

	}

	public interface UserQuizSaveListener {

		void onUserQuizSaveFailure(final String state);

		void onUserQuizSaveSuccess(final String state);

	}

	/**
	 * Rejects a non-positive id on the caller's thread, before anything is queued. Otherwise the
	 * work is posted as message 41, and the result comes back as 42 (success) or 43 (failure) on
	 * the foreground handler.
	 */
	public void saveUserQuizData(final int quizId, final UserQuizSaveListener listener) {

		Log.d(this, ".saveUserQuizData(...)");

		if ( quizId <= 0 ) {

			if ( listener != null ) {

				listener.onUserQuizSaveFailure("Es ist ein Fehler beim Sammeln der Daten aufgetreten");

			}

			return;

		}

		// trigger save in background
		final UserQuizSaveData pDownloadData = new UserQuizSaveData();
		pDownloadData.inListener = listener;
		pDownloadData.inQuizId = quizId;

		Message.obtain(aBackgroundHandler, 41, pDownloadData).sendToTarget();

	}

	private void handleUserQuizDataSave(final Message msg) {

		final UserQuizSaveData pUserQuizSaveData = (UserQuizSaveData) msg.obj;
		// The answers are read here, when the background message is handled, not when
		// saveUserQuizData was called. Any answers changed in between are included.
		final Quiz pQuiz = Quiz.findItem(pUserQuizSaveData.inQuizId, aSession.aUserQuizes);

		// use current answers for quiz to save

		if ( pQuiz == null ) {

			// This callback is made directly on the background handler's thread, not posted
			// through aForegroundHandler like the other results.
			if ( pUserQuizSaveData.inListener != null ) {

				pUserQuizSaveData.inListener.onUserQuizSaveFailure("Beim Sammeln der Daten ist ein Fehler aufgetreten");

			}

			return;

		}

		pUserQuizSaveData.inAnswers = pQuiz.getAnswers();
		pUserQuizSaveData.inDisclaimer = pQuiz.hasDisclaimerChecked();

		final HttpClient pClient = HttpClient.acquire(aContext);

		try {

			final SessionTaskState pTaskState = new SessionTaskState();
			final JSONObject pUserDataJSONObject = new JSONObject();

			// Example payload for answers {3 -> 7, 5 -> 2} with the disclaimer checked:
			// {"quizId":12,"disclaimer":true,"answers":[{"questionId":3,"answerId":7},{"questionId":5,"answerId":2}]}.
			// SparseIntArray.keyAt walks its keys in ascending order.
			try {

				pUserDataJSONObject.put("quizId", pUserQuizSaveData.inQuizId);

				if ( pUserQuizSaveData.inDisclaimer ) {

					pUserDataJSONObject.put("disclaimer", true);

				}

				// only transmit answers if there are answers at all, else
				// transmit disclaimer only!
				final JSONArray pUserAnswersJSON = new JSONArray();
				final int pAnwersSize = pUserQuizSaveData.inAnswers.size();

				for ( int i = 0; i < pAnwersSize; i++ ) {

					final JSONObject pAnswerJSON = new JSONObject();
					pAnswerJSON.put("questionId", pUserQuizSaveData.inAnswers.keyAt(i));
					pAnswerJSON.put("answerId", pUserQuizSaveData.inAnswers.get(pUserQuizSaveData.inAnswers.keyAt(i)));

					pUserAnswersJSON.put(pAnswerJSON);

				}

				if ( pUserAnswersJSON.length() > 0 ) {

					pUserDataJSONObject.put("answers", pUserAnswersJSON);

				}

			} catch ( JSONException exception ) {

				Log.e(this, exception);

				pUserQuizSaveData.outMessage = "Fehler beim Sammeln der Daten";
				// Posted even when there is no listener; handleUserQuizDataSaveFailure checks for
				// null.
				Message.obtain(aForegroundHandler, 43, pUserQuizSaveData).sendToTarget();

				return;

			}
			// The JSON is sent as a single "data" parameter.
			HttpClient.execute(aContext, aUrlUserQuizDataSave,
							Helper.toMap("data", pUserDataJSONObject.toString()), pTaskState, pClient, 10);

			if ( pTaskState.getState().isFailure() ) {

				if ( pUserQuizSaveData.inListener != null ) {

					pUserQuizSaveData.outMessage
									= Helper.selectNotEmpty(pTaskState.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");

					Message.obtain(aForegroundHandler, 43, pUserQuizSaveData).sendToTarget();

				}

				return;

			} else {

				if ( pUserQuizSaveData.inListener != null ) {

					pUserQuizSaveData.outMessage = pTaskState.getMessage();

					Message.obtain(aForegroundHandler, 42, pUserQuizSaveData).sendToTarget();

				}

			}

		} finally {

			// Every acquire is paired with this release, including the early returns above.
			HttpClient.release();

		}

	}

	private void handleUserQuizDataSaveFailure(final Message msg) {

		final UserQuizSaveData pUserQuizSaveData = (UserQuizSaveData) msg.obj;
		String pMessage = pUserQuizSaveData.outMessage;

		// Only applies when no message was set; the transfer failure path always supplies a
		// fallback text.
		if ( TextUtils.isEmpty(pMessage) ) {

			pMessage = "Es ist ein unbekannter Fehler aufgetreten";

		}
		if ( pUserQuizSaveData.inListener != null ) {

			pUserQuizSaveData.inListener.onUserQuizSaveFailure(pMessage);

		}

	}

	private void handleUserQuizDataSaveSuccess(final Message msg) {

		final UserQuizSaveData pUserQuizSaveData = (UserQuizSaveData) msg.obj;
		String pMessage = pUserQuizSaveData.outMessage;

		// A successful save may come back with an empty server message, so a default text is shown
		// instead.
		if ( TextUtils.isEmpty(pMessage) ) {

			pMessage = "Daten synchronisiert";

		}

		if ( pUserQuizSaveData.inListener != null ) {

			pUserQuizSaveData.inListener.onUserQuizSaveSuccess(pMessage);

		}

	}



	private static class GetQuizesData {
		JSONArray outArray;
	}
	private void handleGetQuizSuccess(final Message msg) {
		final GetQuizesData data = (GetQuizesData) msg.obj;
		// Runs on the foreground handler, so the session's quiz list is only updated on that
		// thread.
		DailyContentManager.updateQuizes(data.outArray, aSession);
	}


	private static class TVTopicsData {
		JSONArray outArray;
	}
	private void handleGetTVTopicsSuccess(final Message msg) {
		final TVTopicsData data = (TVTopicsData) msg.obj;
		DailyContentManager.updateTvTopics(aContext, data.outArray);
	}

	/*
	_
	_ on demand data
	_____________________________________________________________________________________________
	*/
	private static class OnDemandDataData {

		OnDemandDataListener inListener;

		String outMessage;
		String outImageServer;
		String outProviderBasePath;

		ArrayList<FilterBase> outCategories;
		ArrayList<FilterBase> outGenres;
		ArrayList<FilterBase> outLanguages;
		ArrayList<FilterBase> outProviders;
		ArrayList<FilterBase> outOfferTypes;
		ArrayList<FilterBase> outSortFields;
		ArrayList<FilterBase> outQualities;

	}

	public interface OnDemandDataListener {

		/**
		 * The arguments are positional. handleOnDemandDataSuccess passes the provider base path as
		 * videoServer and the offer types as types, so keep both sides in sync when reordering.
		 */
		void onDemandDataSuccess(String imageServer, String videoServer, @NonNull ArrayList<FilterBase> types, @NonNull ArrayList<FilterBase> languages, @NonNull ArrayList<FilterBase> providers, @NonNull ArrayList<FilterBase> genres, @NonNull ArrayList<FilterBase> categories, @NonNull ArrayList<FilterBase> sortFields, @NonNull ArrayList<FilterBase> qualities);

		void onDemandDataFailed(String error);

	}

	public void getOnDemandData(@Nullable final OnDemandDataListener listener) {

		final OnDemandDataData pData = new OnDemandDataData();
		pData.inListener = listener;

		Message.obtain(aBackgroundHandler, 44, pData).sendToTarget();

	}

	private void handleOnDemandData(final Message msg) {
		final OnDemandDataData pData = (OnDemandDataData) msg.obj;

		final SessionTaskOnDemandData pTask = new SessionTaskOnDemandData();

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final String pUrl = Uri.parse(aUrlOnDemandData).toString();
			// Message 44 is answered with 45 on success or 46 on failure.
			HttpClient.execute(aContext, pUrl, null, pTask, pClient, 10);

			if (!pTask.getState().isFailure()) {
				pData.outCategories = pTask.getCategories();
				pData.outGenres = pTask.getGenres();
				pData.outImageServer = pTask.getImageServer();
				pData.outLanguages = pTask.getLanguages();
				pData.outProviderBasePath = pTask.getProviderBasePath();
				pData.outProviders = pTask.getProviders();
				pData.outOfferTypes = pTask.getOfferTypes();
				pData.outSortFields = pTask.getSortFields();
				pData.outQualities = pTask.getQualities();

				Message.obtain(aForegroundHandler, 45, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		// Reached only on failure, after the client has been released.
		pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");

		Message.obtain(aForegroundHandler, 46, pData).sendToTarget();
	}

	private void handleOnDemandDataSuccess(final Message msg) {
		final OnDemandDataData pData = (OnDemandDataData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDataSuccess(pData.outImageServer, pData.outProviderBasePath, pData.outOfferTypes, pData.outLanguages, pData.outProviders, pData.outGenres, pData.outCategories, pData.outSortFields, pData.outQualities);
		}
	}

	private void handleOnDemandDataFailed(final Message msg) {
		final OnDemandDataData pData = (OnDemandDataData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDataFailed(pData.outMessage);
		}
	}

	/*
	_
	_ on demand items
	_____________________________________________________________________________________________
	*/
	private static class OnDemandItemsData {

		OnDemandItemsListener inListener;
		/**
		 * Used only for types other than TYPE_NEW and TYPE_HIGHLIGHT, which fetch fixed URLs
		 * without parameters.
		 */
		String inRequestParams;

		OnDemandOverseer.OnDemandType inType;


		String outMessage;
		ArrayList<OnDemandItem> outItems;
		/**
		 * True when the server reports no further items, so the caller can stop paging.
		 */
		boolean outRequestFinished;

	}

	public interface OnDemandItemsListener {

		void onDemandItemsSuccess(final ArrayList<OnDemandItem> inItems, final boolean requestFinished);

		void onDemandItemsFailed(final String error);

	}

	public void getOnDemandItems(@NonNull OnDemandOverseer.OnDemandType onDemandType, @Nullable final String requestParameters, @Nullable final OnDemandItemsListener listener) {

		final OnDemandItemsData pData = new OnDemandItemsData();
		pData.inListener = listener;
		pData.inRequestParams = requestParameters;
		pData.inType = onDemandType;

		Message.obtain(aBackgroundHandler, 47, pData).sendToTarget();
	}

	private void handleOnDemandItems(final Message msg) {
		final OnDemandItemsData pData = (OnDemandItemsData) msg.obj;

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final SessionTaskOnDemandItems pTask = new SessionTaskOnDemandItems();

			if (pData.inType == OnDemandOverseer.OnDemandType.TYPE_NEW) {
				HttpClient.execute(aContext, aUrlOnDemandNewItems, null, pTask, pClient, 10);
			} else if (pData.inType == OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT) {
				HttpClient.execute(aContext, aUrlOnDemandHighlights, null, pTask, pClient, 10);
			} else {
				// appendQueryParameter encodes the JSON text, so it can be passed unescaped.
				Uri uri = Uri.parse(aUrlOnDemandItems).buildUpon()
						.appendQueryParameter("data", pData.inRequestParams)
						.build();
				HttpClient.execute(aContext, uri.toString(), null, pTask, pClient, 10);
			}

			if (pTask.getState().isFailure()) {
				pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");
			} else {
				pData.outItems = pTask.getItems();
				pData.outRequestFinished = !pTask.getMoreItemsAvailable();
				Message.obtain(aForegroundHandler, 48, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		Message.obtain(aForegroundHandler, 49, pData).sendToTarget();
	}

	private void handleOnDemandItemsSuccess(final Message msg) {
		final OnDemandItemsData pData = (OnDemandItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandItemsSuccess(pData.outItems, pData.outRequestFinished);
		}
	}

	private void handleOnDemandItemsFailed(final Message msg) {
		final OnDemandItemsData pData = (OnDemandItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandItemsFailed(pData.outMessage);
		}
	}

	/*
	_
	_ on demand watchlist items
	_____________________________________________________________________________________________
	*/
	private static class OnDemandWatchlistItemsData {

		OnDemandWatchlistItemsListener inListener;
		ArrayList<Long> inItemsIds;

		String outMessage;
		ArrayList<OnDemandItem> outItems;

	}

	public interface OnDemandWatchlistItemsListener {

		void onDemandWatchlistItemsSuccess(final ArrayList<OnDemandItem> items);

		void onDemandWatchlistItemsFailed(final String error);

	}

	/**
	 * An empty id list fails on the caller's thread without a request. Otherwise the ids are sent
	 * to the items URL as {"ids":[...]}, using message 53, which is answered with 54 or 55.
	 */
	public void getOnDemandWatchlistItems(@NonNull ArrayList<Long> ids, @Nullable final OnDemandWatchlistItemsListener listener) {
		if (ids.size() == 0) {
			if (listener != null) {
				listener.onDemandWatchlistItemsFailed("Es konnten keine gemerkten OnDemand Artikel gefunden werden.");
			}
			return;
		}

		final OnDemandWatchlistItemsData pData = new OnDemandWatchlistItemsData();
		pData.inListener = listener;
		pData.inItemsIds = ids;

		Message.obtain(aBackgroundHandler, 53, pData).sendToTarget();
	}

	private void handleOnDemandWatchlistItems(final Message msg) {
		final OnDemandWatchlistItemsData pData = (OnDemandWatchlistItemsData) msg.obj;

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final SessionTaskOnDemandItems pTask = new SessionTaskOnDemandItems();

			JSONObject onDemandJSONObject = new JSONObject();

			try {
				JSONArray ids = new JSONArray();
				for (Long id : pData.inItemsIds) {
					ids.put(id);
				}

				onDemandJSONObject.put("ids", ids);
			} catch (JSONException exception) {
				// The exception is only logged, and the request is still sent with whatever the
				// object holds.
				exception.printStackTrace();
			}

			Uri uri = Uri.parse(aUrlOnDemandItems).buildUpon()
					.appendQueryParameter("data", onDemandJSONObject.toString())
					.build();
			HttpClient.execute(aContext, uri.toString(), null, pTask, pClient, 10);

			if (pTask.getState().isFailure()) {
				pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");
			} else {
				pData.outItems = pTask.getItems();
				Message.obtain(aForegroundHandler, 54, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		Message.obtain(aForegroundHandler, 55, pData).sendToTarget();
	}

	private void handleOnDemandWatchlistItemsSuccess(final Message msg) {
		final OnDemandWatchlistItemsData pData = (OnDemandWatchlistItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistItemsSuccess(pData.outItems);
		}
	}

	private void handleOnDemandWatchlistItemsFailed(final Message msg) {
		final OnDemandWatchlistItemsData pData = (OnDemandWatchlistItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistItemsFailed(pData.outMessage);
		}
	}

	/*
	_
	_ on demand details
	_____________________________________________________________________________________________
	*/
	private static class OnDemandDetailsData {

		OnDemandDetailsListener inListener;
		long inDetailId;

		String outMessage;
		OnDemandItem outItem;

	}

	public interface OnDemandDetailsListener {

		/**
		 * The requested id is passed back in both callbacks so a caller with several pending
		 * detail requests can match responses. Message 50 is answered with 51 or 52.
		 */
		void onDemandDetailsSuccess(final OnDemandItem item, long id);

		void onDemandDetailsFailed(long id, final String error);

	}

	public void getOnDemandDetails(long id, @Nullable final OnDemandDetailsListener listener) {

		final OnDemandDetailsData pData = new OnDemandDetailsData();
		pData.inListener = listener;
		pData.inDetailId = id;

		Message.obtain(aBackgroundHandler, 50, pData).sendToTarget();

	}

	private void handleOnDemandDetails(final Message msg) {
		final OnDemandDetailsData pData = (OnDemandDetailsData) msg.obj;

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final SessionTaskOnDemandDetail pTask = new SessionTaskOnDemandDetail();

			JSONObject onDemandJSONObject = new JSONObject();
			try {
				onDemandJSONObject.put("id", pData.inDetailId);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			Uri uri = Uri.parse(aUrlOnDemandDetails).buildUpon()
					.appendQueryParameter("data", onDemandJSONObject.toString())
					.build();
			HttpClient.execute(aContext, uri.toString(), null, pTask, pClient, 10);

			if (pTask.getState().isFailure()) {
				pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");
			} else {
				pData.outItem = pTask.getItem();
				Message.obtain(aForegroundHandler, 51, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		Message.obtain(aForegroundHandler, 52, pData).sendToTarget();
	}

	private void handleOnDemandDetailsSuccess(final Message inMessage) {
		final OnDemandDetailsData pData = (OnDemandDetailsData) inMessage.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDetailsSuccess(pData.outItem, pData.inDetailId);
		}
	}

	private void handleOnDemandDetailsFailed(final Message inMessage) {
		final OnDemandDetailsData pData = (OnDemandDetailsData) inMessage.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDetailsFailed(pData.inDetailId, pData.outMessage);
		}
	}

	/*
	_
	_ watch item
	_____________________________________________________________________________________________
	*/
	private static class OnDemandWatchlistModifyData {

		OnDemandWatchlistModifyListener inListener;
		long inItemId;
		boolean inAdd;

		String outMessage;
		ModificationResult outResult;
		ArrayList<Long> outItems;

	}

	public interface OnDemandWatchlistModifyListener {

		void onDemandWatchlistModifySuccess(final String inMessage, final ModificationResult inResult, final long inItemId);

		void onDemandWatchlistModifyFailed(final String inMessage, final ModificationResult inResult, final long inItemId);

	}

	/**
	 * Returns a non-null result when the outcome is decided on the caller's thread; in that case
	 * the listener has already been called with a null message. Returns null when the change was
	 * queued as message 56, and the outcome then arrives later through the listener.
	 */
	public ModificationResult modifyOnDemandWatchlist(final long itemId, final boolean inAdd, OnDemandWatchlistModifyListener inListener) {

		Log.d(this, ".modifyOnDemandWatchlist(...)");

		final boolean hasSession = hasSession();
		ModificationResult result = null;
		// Adding an item already on the list, or removing one that is not on it, is a no-op
		// reported as Nothing.
		if ((inAdd && OnDemandOverseer.hasOnDemandWatchItemById(itemId)) || (!inAdd && !OnDemandOverseer.hasOnDemandWatchItemById(itemId))) {
			result = ModificationResult.Nothing;
		} else if (inAdd && OnDemandOverseer.getOnDemandWatchList().size() >= 100) {
			result = ModificationResult.LimitReached;
		}

		// Without a session the change is applied locally and never goes to the server.
		if (result == null && !hasSession) {
			result = OnDemandOverseer.modifyOnDemandWatchList(itemId, inAdd);
		}

		if (result == null) {
			final OnDemandWatchlistModifyData pData = new OnDemandWatchlistModifyData();
			pData.inListener = inListener;
			pData.inItemId = itemId;
			pData.inAdd = inAdd;

			Message.obtain(aBackgroundHandler, 56, pData).sendToTarget();
			return null;
		} else if (inListener != null) {
			if (result == ModificationResult.Failure) {
				inListener.onDemandWatchlistModifyFailed(null, result, itemId);
			} else {
				inListener.onDemandWatchlistModifySuccess(null, result, itemId);
			}
		}
		return result;
	}

	private void handleModifyOnDemandWatchlist(final Message msg) {

		Log.d(this, ".handleModifyOnDemandWatchlist(...)");

		final OnDemandWatchlistModifyData pData = (OnDemandWatchlistModifyData) msg.obj;

		// hasSession() is checked again because the session may have changed between posting and
		// handling. The local branch below covers that case.
		if (hasSession()) {
			final HttpClient pClient = HttpClient.acquire(aContext);

			try {
				final SessionTaskOnDemandWatchlistModify pTaskOnDemandWatchItem = new SessionTaskOnDemandWatchlistModify();
				// The request carries action "add" or "remove" and the item id as a string.
				HttpClient.execute(aContext, aUrlOnDemandModifyWatchlist, toDataMap("action", pData.inAdd ? "add" : "remove", "id", String.valueOf(pData.inItemId)), pTaskOnDemandWatchItem, pClient, 10);

				// The server may return the full watchlist even when the action fails. It is kept
				// so the foreground handler can synchronize with it.
				pData.outItems = pTaskOnDemandWatchItem.getOnDemandWatchItems();

				// Failure is either a transport failure or a failure reported by the task itself.
				if (pTaskOnDemandWatchItem.getState().isFailure() || pTaskOnDemandWatchItem.isFailed()) {
					// A result is posted when there is a list to synchronize even without a
					// listener, so the local watchlist still follows the server.
					if (pData.outItems != null || pData.inListener != null) {
						pData.outMessage = pTaskOnDemandWatchItem.getMessage();
						Message.obtain(aForegroundHandler, 58, pData).sendToTarget();
					}
				} else {
					if (pData.outItems != null || pData.inListener != null) {
						Message.obtain(aForegroundHandler, 57, pData).sendToTarget();
					}
				}
			} finally {
				HttpClient.release();
			}
		} else {
			// Only this local path sets outResult. On the server path the listener receives a null
			// result.
			pData.outResult = OnDemandOverseer.modifyOnDemandWatchList(pData.inItemId, pData.inAdd);
			if (pData.inListener != null) {
				if (pData.outResult == ModificationResult.Failure) {
					Message.obtain(aForegroundHandler, 58, pData).sendToTarget();
				} else {
					Message.obtain(aForegroundHandler, 57, pData).sendToTarget();
				}
			}
		}
	}

	private void handleModifyOnDemandWatchlistSuccess(final Message msg) {

		Log.d(this, ".handleWatchItemSuccess(...)");

		final OnDemandWatchlistModifyData pData = (OnDemandWatchlistModifyData) msg.obj;

		if (pData.outItems != null) {
			// The server's list is applied on the foreground thread through synchronize, passing
			// only the watchlist argument.
			synchronize(null, null, null, pData.outItems, null, false);
		} else if (pData.outResult != null && pData.outResult == ModificationResult.Failure) {
			Log.e(this, "Wrong state!");
		}

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistModifySuccess(null, pData.outResult, pData.inItemId);
		}
	}

	private void handleModifyOnDemandWatchlistFailure(final Message msg) {

		Log.d(this, ".handleWatchItemFailure(...)");

		final OnDemandWatchlistModifyData pData = (OnDemandWatchlistModifyData) msg.obj;

		if (pData.outItems != null) {
			// The list the server returned with a failure is applied as well, before the listener
			// is told the result was Failure.
			synchronize(null, null, null, pData.outItems, null, false);
		}

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistModifyFailed(null, ModificationResult.Failure, pData.inItemId);
		}
	}

}
