package de.evlator.gong.model.session;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.cinema.Presentation;
import de.evlator.gong.model.cinema.Theater;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.net.http.HttpClient;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHandler
{

    private Handler aBackgroundHandler;
    private Handler aForegroundHandler;
    private Context aContext;
    private final String aUrlCinemaData;
    private final String aUrlCinemaMovieItems;
    private final String aUrlCinemaMovieComingSoon;
    private final String aUrlCinemaMovieNewItems;
    private final String aUrlCinemaMovieDetails;
    private final String aUrlCinemaPlayTimes;
    private final String aUrlCinemaModifyWatchlist;


    public void getCinemaData(CinemaDataListener listener)
    {
        CinemaDataData d = new CinemaDataData();
        d.listener = listener;
        // The request is posted as message 101 to aBackgroundHandler and this method returns at
        // once; the listener is called later through aForegroundHandler, with message 102 on
        // success or 103 on failure.
        android.os.Message mMessage = Message.obtain(aBackgroundHandler, 101, d
        );
        mMessage.sendToTarget();
    }

    /**
     * Runs on aBackgroundHandler's thread. One CinemaDataData travels through both messages: this
     * method fills its out fields and the foreground handler reads them.
     */
    private void handleGetCinemaData(Message msg)
    {
        CinemaDataData d = (CinemaDataData) msg.obj;
        SessionTaskGetCinemaData st = new SessionTaskGetCinemaData();
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            HttpClient.execute(aContext, Uri.parse(aUrlCinemaData).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                d.outCategories = st.getCategories();
                d.outImageServer = st.getImageServer();
                d.outSortFields = st.getSortFields();
                d.outTheaters = st.getTheaters();
                d.outDateRangeMin = st.getDateRangeMin();
                d.outDateRangeMax = st.getDateRangeMax();
                d.outCinemaFilter = st.getCinemaFilters();
                d.outDates = st.getDates();
                d.outLocations = st.getLocations();
                d.outRegions = st.getRegions();
                Message.obtain(aForegroundHandler, 102, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, 103, d
                ).sendToTarget();
            }
        }
        finally
        {
            // Releasing in finally pairs with the acquire, so the client is handed back even when
            // execute throws.
            HttpClient.release();
        }
    }

    private void handleGetCinemaDataSuccess(Message message)
    {
        CinemaDataData d = (CinemaDataData) message.obj;
        // With no listener the result is dropped without any other effect.
        if (d.listener != null)
            d.listener.onCinemaDataSuccess(d.outImageServer, d.outCategories, d.outSortFields,
                    d.outCinemaFilter, d.outLocations, d.outRegions, d.outDates, d.outTheaters, d.outDateRangeMin,
                    d.outDateRangeMax);
    }

    private void handleGetCinemaDataFailure(Message message)
    {
        CinemaDataData d = (CinemaDataData) message.obj;
        if (d.listener != null)
            d.listener.onCinemaDataFailed(d.outMessage);
    }

    public void getCinemaMovieDetails(long inDetailId, CinemaMovieDetailsListener listener)
    {
        CinemaMovieDetailsData d = new CinemaMovieDetailsData();
        d.listener = listener;
        d.inDetailId = inDetailId;
        // Message 104 starts the request; the result comes back as 105 on success or 106 on
        // failure.
        Message mMessage = Message.obtain(aBackgroundHandler,
                104, d
        );
        mMessage.sendToTarget();
    }

    private void handleGetCinemaMovieDetails(Message msg)
    {
        CinemaMovieDetailsData d = (CinemaMovieDetailsData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskCinemaMovieDetail st = new SessionTaskCinemaMovieDetail();

            JSONObject requestData = new JSONObject();
            try
            {
                requestData.put("id", d.inDetailId);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // For inDetailId 42 the request carries data={"id":42}; appendQueryParameter encodes
            // the JSON text for the URL.
            HttpClient.execute(aContext,
                    Uri.parse(aUrlCinemaMovieDetails).buildUpon()
                            .appendQueryParameter("data", requestData.toString()).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                d.outItem = st.getItem();

                Message.obtain(aForegroundHandler, 105, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, 106, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    private void handleGetCinemaMovieDetailsSuccess(Message message)
    {
        CinemaMovieDetailsData d = (CinemaMovieDetailsData)
                message.obj;
        if (d.listener != null)
            d.listener.onCinemaMovieDetailsSuccess(d.outItem, d.inDetailId);
    }

    private void handleGetCinemaMovieDetailsFailure(Message message)
    {
        CinemaMovieDetailsData d = (CinemaMovieDetailsData) message.obj;
        if (d.listener != null)
            d.listener.onCinemaMovieDetailsFailed(d.inDetailId, d.outMessage);
    }

    /**
     * Message 107 starts the request; the result comes back as 108 or 109. inRequestParams is read
     * only for types other than TYPE_NEW and TYPE_COMING_SOON.
     */
    public void getCinemaMovieItems(@NonNull CinemaOverseer.CinemaType inType, @Nullable String inRequestParams,
                                    @Nullable CinemaMovieItemsListener inListener)
    {
        CinemaMovieItemsData d = new CinemaMovieItemsData();
        d.inListener = inListener;
        d.inRequestParams = inRequestParams;
        d.inType = inType;

        Message mMessage = Message.obtain(aBackgroundHandler, 107, d);
        mMessage.sendToTarget();
    }

    private void handleGetCinemaMovieItems(Message msg)
    {
        CinemaMovieItemsData d = (CinemaMovieItemsData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskCinemaMovieItems st = new SessionTaskCinemaMovieItems();
            // The new and coming-soon lists use fixed URLs, so inRequestParams is ignored for
            // them.
            if (d.inType == CinemaOverseer.CinemaType.TYPE_NEW)
            {
                HttpClient.execute(aContext, aUrlCinemaMovieNewItems, null, st, hc, 10);
            }
            else if (d.inType == CinemaOverseer.CinemaType.TYPE_COMING_SOON)
            {
                HttpClient.execute(aContext, aUrlCinemaMovieComingSoon, null, st, hc, 10);
            }
            else
            {
                HttpClient.execute(aContext,
                        Uri.parse(aUrlCinemaMovieItems).buildUpon()
                                .appendQueryParameter("data", d.inRequestParams).toString(), null, st, hc, 10);
            }
// Success
            if (!st.getState().isFailure())
            {
                d.outItems = st.getItems();
                // This is inverted: true means the server reports no further items.
                d.outRequestFinished = !st.getMoreItemsAvailable();

                Message.obtain(aForegroundHandler, 108, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, 109, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    private void handleGetCinemaMovieItemsSuccess(Message message)
    {
        CinemaMovieItemsData d = (CinemaMovieItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaMovieItemsSuccess(d.outItems, d.outRequestFinished);
    }

    private void handleGetCinemaMovieItemsFailed(Message message)
    {
        CinemaMovieItemsData d = (CinemaMovieItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaMovieItemsFailed(d.outMessage);
    }

    public void getCinemaWatchlistItems(@NonNull ArrayList<Long> inItemsIds,
                                        @Nullable CinemaWatchlistItemsListener inListener)
    {
        // An empty id list fails on the caller's thread without a request or a message. If the
        // listener is null, nothing happens at all.
        if (inItemsIds.size() == 0)
        {
            if (inListener == null)
                return;

            inListener.onCinemaWatchlistItemsFailed("Es konnten keine gemerkten Kino Artikel gefunden werden.");
            return;
        }
        CinemaWatchlistItemsData d = new CinemaWatchlistItemsData();
        d.inListener = inListener;
        // The list is stored by reference and read later on the background thread, so the caller
        // must not change it after this call.
        d.inItemsIds = inItemsIds;

        // Message 110 starts the request; the result comes back as 111 or 112.
        Message mMessage = Message.obtain(aBackgroundHandler,
                110, d
        );
        mMessage.sendToTarget();
    }

    private void handleCinemaWatchlistItems(Message msg)
    {
        CinemaWatchlistItemsData d = (CinemaWatchlistItemsData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskCinemaMovieItems st = new SessionTaskCinemaMovieItems();

            JSONObject requestData = new JSONObject();
            try
            {
                JSONArray jsonArray = new JSONArray();
                for (Long inItemsId : d.inItemsIds)
                {
                    jsonArray.put(inItemsId);
                }
                requestData.put("ids", jsonArray);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // This reuses the movie-items URL and parser. For ids 12 and 34 the request carries
            // data={"ids":[12,34]}.
            HttpClient.execute(aContext,
                    Uri.parse(aUrlCinemaMovieItems).buildUpon()
                            .appendQueryParameter("data", requestData.toString()).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                d.outItems = st.getItems();
                Message.obtain(aForegroundHandler, 111, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, 112, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    private void handleCinemaWatchlistItemsSuccess(Message message)
    {
        CinemaWatchlistItemsData d = (CinemaWatchlistItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaWatchlistItemsSuccess(d.outItems);
    }

    private void handleCinemaWatchlistItemsFailed(Message message)
    {
        CinemaWatchlistItemsData d = (CinemaWatchlistItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaWatchlistItemsFailed(d.outMessage);
    }

    /**
     * Returns a result when it is known at once and also reports it to the listener on the
     * caller's thread. Returns null when the change goes to the server; the listener then hears
     * later through messages 114 or 115.
     */
    public ModificationResult modifyCinemaWatchlist(long inItemId, boolean inAdd,
                                                    CinemaWatchlistModifyListener inListener)
    {
        Log.d(this, ".modifyCinemaWatchlist(...)");

        ModificationResult result = null;
        final boolean session = hasSession();

        // && binds tighter than ||, so this means: adding an id already present, or removing an id
        // that is absent. Either case changes nothing.
        if (inAdd && CinemaOverseer.hasWatchItemById(inItemId) ||
                !inAdd && !CinemaOverseer.hasWatchItemById(inItemId))
        {
            result = ModificationResult.Nothing;
        }
        else if (inAdd && CinemaOverseer.getWatchList().size() >= 100)
        {
            result = ModificationResult.LimitReached;
        }

        // Without a session the change is applied locally right away, on the caller's thread.
        if (result == null && !session)
        {
            result = CinemaOverseer.modifyWatchList(inItemId, inAdd);
        }

        if (result != null)
        {
            if (inListener != null)
            {
                // Only Failure goes to the failed callback. Nothing and LimitReached are reported
                // as success, always with a null message.
                if (result == ModificationResult.Failure)
                {
                    inListener.onCinemaWatchlistModifyFailed(null, result, inItemId);
                }
                else
                {
                    inListener.onCinemaWatchlistModifySuccess(null, result, inItemId);
                }
            }
            return result;
        }

        // Reached only with a session and a real change. Message 113 hands the work to the
        // background thread.
        final CinemaWatchlistModifyData d = new CinemaWatchlistModifyData();
        d.inListener = inListener;
        d.inItemId = inItemId;
        d.inAdd = inAdd;

        Message mMessage = Message.obtain(aBackgroundHandler,
                113, d
        );
        mMessage.sendToTarget();

        return null;
    }

    /**
     * hasSession is checked again because the session may have changed after the message was
     * posted. Without a session the change is applied locally here, on the background thread.
     */
    private void handleModifyCinemaWatchlist(Message message)
    {
        Log.d(this, ".handleModifyCinemaWatchlist(...)");

        CinemaWatchlistModifyData d = (CinemaWatchlistModifyData) message.obj;

        if (hasSession())
        {
            final HttpClient client = HttpClient.acquire(aContext);
            try
            {
                SessionTaskCinemaWatchlistModify task = new SessionTaskCinemaWatchlistModify();
                HttpClient.execute(aContext, aUrlCinemaModifyWatchlist, toDataMap("action",
                        d.inAdd ? "add" : "remove", "id", String.valueOf(d.inItemId)), task, client, 10);

                // The server's id list is kept even when the request fails, so the foreground side
                // can still bring the local watchlist in line with it.
                d.outItems = task.getWatchItemIds();

                if (task.getState().isFailure() || task.isFailed())
                {
                    // No message is posted when there is neither an id list to synchronize nor a
                    // listener to tell.
                    if (d.outItems != null || d.inListener != null)
                    {
                        d.outMessage = task.getMessage();
                        Message.obtain(aForegroundHandler,
                                115, d
                        ).sendToTarget();
                    }
                }
                else
                {
                    if (d.outItems != null || d.inListener != null)
                    {
                        Message.obtain(aForegroundHandler,
                                114, d
                        ).sendToTarget();
                    }
                }
            }
            finally
            {
                HttpClient.release();
            }
        }
        else
        {
            // outResult is set only in this branch. On the session path it stays null, so the
            // success listener receives a null result there.
            d.outResult = CinemaOverseer.modifyWatchList(d.inItemId, d.inAdd);
            // Here, unlike the session path, nothing is posted when there is no listener.
            if (d.inListener != null)
            {
                if (d.outResult ==
                        ModificationResult.Failure)
                {
                    Message.obtain(aForegroundHandler,
                            115, d
                    ).sendToTarget();
                }
                else
                {
                    Message.obtain(aForegroundHandler,
                            114, d
                    ).sendToTarget();
                }
            }
        }
    }

    private void handleModifyCinemaWatchlistSuccess(Message message)
    {
        Log.d(this, ".handleWatchItemSuccess(...)");

        CinemaWatchlistModifyData d = (CinemaWatchlistModifyData)
                message.obj;
        // A server id list takes precedence. It is passed to synchronize with all other arguments
        // null.
        if (d.outItems != null)
        {
            synchronize(null, null, null, null, d.outItems, false);
        }
        else if (d.outResult != null)
        {
            if (d.outResult == ModificationResult.Failure)
            { // This is a logical mistake and should
// never appear
                Log.e(this, "Wrong state!");
            }
        }
        if (d.inListener != null)
        {
            d.inListener.onCinemaWatchlistModifySuccess(null, d.outResult, d.inItemId);
        }
    }

    private void handleModifyCinemaWatchlistFailure(Message message)
    {
        Log.d(this, ".handleWatchItemFailure(...)");

        CinemaWatchlistModifyData d = (CinemaWatchlistModifyData)
                message.obj;
        // A failure still synchronizes with the server's id list when one came back.
        if (d.outItems != null)
        {
            synchronize(null, null, null, null, d.outItems, false);
        }
        if (d.inListener != null)
        {
            // Always reports Failure, whatever outResult holds.
            d.inListener.onCinemaWatchlistModifyFailed(null,
                    ModificationResult.Failure,
                    d.inItemId);
        }
    }

    /**
     * Message 116 starts the request; the result comes back as 117 or 118.
     */
    public void getPlayTimes(long[] inTheaterIds, PlayTimesListener inListener)
    {
        PlayTimesData d = new PlayTimesData();
        d.inListener = inListener;
        d.inTheaterIds = inTheaterIds;

        Message mMessage = Message.obtain(aBackgroundHandler, 116, d
        );
        mMessage.sendToTarget();
    }

    private void handleGetPlayTimes(Message msg)
    {
        PlayTimesData d = (PlayTimesData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskPlayTimes st = new SessionTaskPlayTimes();

            JSONObject mRequest;
            try
            {
                mRequest = new JSONObject();
                // A null or empty inTheaterIds sends data={} without a "theater" key. For {2,5}
                // the request carries {"theater":[2,5]}.
                if (d.inTheaterIds != null && d.inTheaterIds.length > 0)
                {
                    JSONArray a = new JSONArray();
                    for (long inTheaterId : d.inTheaterIds)
                    {
                        a.put(inTheaterId);
                    }
                    mRequest.put("theater", a);
                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
                // On a JSON error, 118 is posted with outMessage still null. The return still runs
                // the finally block, so the client is released.
                Message.obtain(aForegroundHandler, 118, d
                ).sendToTarget();
                return;
            }

            HttpClient.execute(aContext,
                    Uri.parse(aUrlCinemaPlayTimes).buildUpon()
                            .appendQueryParameter("data", mRequest.toString()).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                d.outItems = st.getItems();
                Message.obtain(aForegroundHandler, 117, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, 118, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    private void handleGetPlayTimesSuccess(Message message)
    {
        PlayTimesData d = (PlayTimesData) message.obj;
        if (d.inListener != null)
            d.inListener.onPlayTimesSuccess(d.outItems, d.inTheaterIds);
    }

    private void handleGetPlayTimesFailed(Message message)
    {
        PlayTimesData d = (PlayTimesData) message.obj;
        if (d.inListener != null)
            d.inListener.onPlayTimesFailed(d.outMessage, d.inTheaterIds);
    }

    public static void cookieRefresh(Context context, String url)
    {
    }

    public void cookieRefresh(String url)
    {
    }

    /**
     * Per-request carrier. The public method sets the in fields, and the background handler sets
     * the out fields before passing the same object to the foreground handler.
     */
    private static class CinemaWatchlistItemsData
    {
        CinemaWatchlistItemsListener inListener;
        ArrayList<Long> inItemsIds;
        ArrayList<Movie> outItems;
        String outMessage;
    }

    public interface CinemaWatchlistItemsListener
    {
        public void onCinemaWatchlistItemsSuccess(ArrayList<Movie> items);

        public void onCinemaWatchlistItemsFailed(String errorMessage);
    }

    /**
     * outItems is filled only on the session path and outResult only on the local path. The
     * success handler tells the two apart by which one is non-null.
     */
    private static class CinemaWatchlistModifyData
    {
        CinemaWatchlistModifyListener inListener;
        long inItemId;
        boolean inAdd;
        String outMessage;
        ArrayList<Long> outItems;
        ModificationResult outResult;
    }

    public interface CinemaWatchlistModifyListener
    {
        public void onCinemaWatchlistModifySuccess(String message, ModificationResult result,
                                                   long itemId);

        public void onCinemaWatchlistModifyFailed(String message, ModificationResult result,
                                                  long itemId);

    }

    private static class CinemaMovieDetailsData
    {
        CinemaMovieDetailsListener listener;
        long inDetailId;
        Movie outItem;
        String outMessage;
    }

    public interface CinemaMovieDetailsListener
    {
        public void onCinemaMovieDetailsSuccess(Movie item, long inItemId);

        public void onCinemaMovieDetailsFailed(long inItemId, String message);
    }

    /**
     * Carries one cinema-data request. All out fields except outMessage are set only on success,
     * and outMessage only on failure.
     */
    private static class CinemaDataData
    {
        CinemaDataListener listener;
        String outMessage;
        ArrayList<FilterBase> outCategories;
        ArrayList<FilterBase> outSortFields;
        ArrayList<FilterBase> outCinemaFilter;
        ArrayList<FilterBase> outLocations;
        ArrayList<FilterBase> outRegions;
        ArrayList<FilterBase> outDates;
        ArrayList<Theater> outTheaters;
        String outDateRangeMin;
        String outDateRangeMax;
        String outImageServer;
    }

    public interface CinemaDataListener
    {
        public void onCinemaDataSuccess(String imageServer, @NonNull ArrayList<FilterBase> categories,
                                        @NonNull ArrayList<FilterBase> sortFields,
                                        @NonNull ArrayList<FilterBase> cinemaFilter,
                                        @NonNull ArrayList<FilterBase> locations,
                                        @NonNull ArrayList<FilterBase> regions,
                                        @NonNull ArrayList<FilterBase> dates,
                                        @NonNull ArrayList<Theater> theaters, String dateRangeMin,
                                        String dateRangeMax);

        public void onCinemaDataFailed(String message);
    }

    /**
     * Carries one play-times request. inTheaterIds is handed back unchanged to both listener
     * callbacks, so the caller can match the answer to its request.
     */
    private static class PlayTimesData
    {
        PlayTimesListener inListener;
        long[] inTheaterIds;

        ArrayList<Presentation> outItems;
        String outMessage;
        boolean outRequestFinished;
    }

    public interface PlayTimesListener
    {
        public void onPlayTimesFailed(String message, long[] inTheaterIds);

        public void onPlayTimesSuccess(ArrayList<Presentation> items, long[] inTheaterIds);
    }

    /**
     * Carries one movie-items request. outRequestFinished is valid only after success.
     */
    private static class CinemaMovieItemsData
    {
        String inRequestParams;
        CinemaOverseer.CinemaType inType;
        CinemaMovieItemsListener inListener;

        ArrayList<Movie> outItems;
        String outMessage;
        boolean outRequestFinished;
    }

    public interface CinemaMovieItemsListener
    {
        public void onCinemaMovieItemsSuccess(ArrayList<Movie> items,
                                              boolean requestFinished);

        public void onCinemaMovieItemsFailed(String errorMessage);
    }

}
