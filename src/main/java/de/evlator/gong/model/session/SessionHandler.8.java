package de.evlator.gong.model.session;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.cinema.Presentation;
import de.evlator.gong.model.cinema.Theater;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Handler definitions for session based messages.
 */
public class SessionHandler {

    /**
     * Dispatches request messages on the background looper to the matching session handler method.
     */
    private static class BackgroundHandler extends Handler {

        /**
         * The nested class is static, so it holds no hidden reference to an outer instance. This
         * field is the only link to the SessionHandler and is a normal strong reference.
         */
        private SessionHandler aSessionHandler;

        /**
         * Every request handler below runs on the thread of aLooper. A single looper handles its
         * messages one at a time in queue order, so a long request delays all the ones queued
         * after it.
         */
        BackgroundHandler(Looper aLooper, SessionHandler aSessionHandler) {

            super(aLooper);

            this.aSessionHandler = aSessionHandler;
        }


        /**
         * Only the request codes listed here are dispatched. Any other what value, including the
         * result codes handled by ForegroundHandler, is silently dropped.
         */
        @Override
        public void handleMessage(Message pMessage) {

            // message codes of the requests to run in the background
            switch (pMessage.what) {

                // Request codes follow a fixed pattern. Request n is answered on the foreground
                // handler with success n+1 and failure n+2, so 1 gives 2/3 and 4 gives 5/6.
                // Changing a number here means changing the matching pair in ForegroundHandler and
                // every sender.
                case 1:
                    aSessionHandler.handleSessionPulse(pMessage);
                    break;

                case 4:
                    aSessionHandler.handleLogin(pMessage);
                    break;

                case 7:
                    aSessionHandler.handleLoginSave(pMessage);
                    break;

                case 10:
                    aSessionHandler.handleLogout(pMessage);
                    break;

                case 13:
                    aSessionHandler.handleSave(pMessage);
                    break;

                // App start breaks the step of three because it has an extra update result. It
                // uses 17, 18 and 19, so the next request is 20 rather than 19.
                case 16:
                    aSessionHandler.handleAppStart(pMessage);
                    break;

                case 20:
                    aSessionHandler.handleRegister(pMessage);
                    break;

                case 23:
                    aSessionHandler.handleWatchItem(pMessage);
                    break;

                case 26:
                    aSessionHandler.handleLoadPreselection(pMessage);
                    break;

                case 29:
                    aSessionHandler.handleRedeemCoupon(pMessage);
                    break;

                case 32:
                    aSessionHandler.handleSubscriberCheck(pMessage);
                    break;

                case 35:
                    aSessionHandler.handleSubscriberConfirm(pMessage);
                    break;

                case 38:
                    aSessionHandler.handleUserQuizDataLoad(pMessage);
                    break;

                case 41:
                    aSessionHandler.handleUserQuizDataSave(pMessage);
                    break;

                case 44:
                    aSessionHandler.handleOnDemandData(pMessage);
                    break;

                case 47:
                    aSessionHandler.handleOnDemandItems(pMessage);
                    break;

                case 50:
                    aSessionHandler.handleOnDemandDetails(pMessage);
                    break;

                case 53:
                    aSessionHandler.handleOnDemandWatchlistItems(pMessage);
                    break;

                case 56:
                    aSessionHandler.handleModifyOnDemandWatchlist(pMessage);
                    break;

                // Cinema requests start a second range at 101 and keep the same triple pattern
                // (101 gives 102/103). 99 and 100 sit just below this range and exist only as
                // foreground results.
                case 101:
                    aSessionHandler.handleGetCinemaData(pMessage);
                    break;

                case 104:
                    aSessionHandler.handleGetCinemaMovieDetails(pMessage);
                    break;

                case 107:
                    aSessionHandler.handleGetCinemaMovieItems(pMessage);
                    break;

                case 110:
                    aSessionHandler.handleCinemaWatchlistItems(pMessage);
                    break;

                case 113:
                    aSessionHandler.handleModifyCinemaWatchlist(pMessage);
                    break;

                case 116:
                    aSessionHandler.handleGetPlayTimes(pMessage);
                    break;
            }
        }
    }


    /**
     * Dispatches result messages on the foreground looper to the matching session handler method.
     */
    private static class ForegroundHandler extends Handler {

        private SessionHandler aSessionHandler;

        /**
         * All result handlers, and so every listener callback they invoke, run on the thread of
         * aLooper.
         */
        ForegroundHandler(Looper aLooper, SessionHandler aSessionHandler) {

            super(aLooper);

            this.aSessionHandler = aSessionHandler;
        }

        /**
         * Request codes that reach this handler by mistake are ignored. Each request code must be
         * posted to BackgroundHandler.
         */
        @Override
        public void handleMessage(Message pMessage) {

            // message codes of the success and failure results
            switch (pMessage.what) {

                case 2:
                    aSessionHandler.handlePulseSuccess(pMessage);
                    break;

                case 3:
                    aSessionHandler.handlePulseFailure(pMessage);
                    break;

                case 5:
                    aSessionHandler.handleLoginSuccess(pMessage);
                    break;

                case 6:
                    aSessionHandler.handleLoginFailure(pMessage);
                    break;

                case 8:
                    aSessionHandler.handleLoginSaveSuccess(pMessage);
                    break;

                case 9:
                    aSessionHandler.handleLoginSaveFailure(pMessage);
                    break;

                case 11:
                    aSessionHandler.handleLogoutSuccess(pMessage);
                    break;

                case 12:
                    aSessionHandler.handleLogoutFailure(pMessage);
                    break;

                case 14:
                    aSessionHandler.handleSaveSuccess(pMessage);
                    break;

                case 15:
                    aSessionHandler.handleSaveFailure(pMessage);
                    break;

                // 17 is the only intermediate result code. It goes to onAppStartUpdate-style
                // handling, apart from the final success at 18 and the failure at 19.
                case 17:
                    aSessionHandler.handleAppStartUpdate(pMessage);
                    break;

                case 18:
                    aSessionHandler.handleAppStartSuccess(pMessage);
                    break;

                case 19:
                    aSessionHandler.handleAppStartFailure(pMessage);
                    break;

                case 21:
                    aSessionHandler.handleRegisterSuccess(pMessage);
                    break;

                case 22:
                    aSessionHandler.handleRegisterFailure(pMessage);
                    break;

                case 24:
                    aSessionHandler.handleWatchItemSuccess(pMessage);
                    break;

                case 25:
                    aSessionHandler.handleWatchItemFailure(pMessage);
                    break;

                case 27:
                    aSessionHandler.handleLoadPreselectionSuccess(pMessage);
                    break;

                case 28:
                    aSessionHandler.handleLoadPreselectionFailure(pMessage);
                    break;

                case 30:
                    aSessionHandler.handleRedeemCouponSuccess(pMessage);
                    break;

                case 31:
                    aSessionHandler.handleRedeemCouponFailure(pMessage);
                    break;

                case 33:
                    aSessionHandler.handleSubscriberCheckSuccess(pMessage);
                    break;

                case 34:
                    aSessionHandler.handleSubscriberCheckFailure(pMessage);
                    break;

                case 36:
                    aSessionHandler.handleSubscriberConfirmSuccess(pMessage);
                    break;

                case 37:
                    aSessionHandler.handleSubscriberConfirmFailure(pMessage);
                    break;

                case 39:
                    aSessionHandler.handleUserQuizDataLoadSuccess(pMessage);
                    break;

                case 40:
                    aSessionHandler.handleUserQuizDataLoadFailure(pMessage);
                    break;

                case 42:
                    aSessionHandler.handleUserQuizDataSaveSuccess(pMessage);
                    break;

                case 43:
                    aSessionHandler.handleUserQuizDataSaveFailure(pMessage);
                    break;

                case 45:
                    aSessionHandler.handleOnDemandDataSuccess(pMessage);
                    break;

                case 46:
                    aSessionHandler.handleOnDemandDataFailed(pMessage);
                    break;

                case 48:
                    aSessionHandler.handleOnDemandItemsSuccess(pMessage);
                    break;

                case 49:
                    aSessionHandler.handleOnDemandItemsFailed(pMessage);
                    break;

                case 51:
                    aSessionHandler.handleOnDemandDetailsSuccess(pMessage);
                    break;

                case 52:
                    aSessionHandler.handleOnDemandDetailsFailed(pMessage);
                    break;

                case 54:
                    aSessionHandler.handleOnDemandWatchlistItemsSuccess(pMessage);
                    break;

                case 55:
                    aSessionHandler.handleOnDemandWatchlistItemsFailed(pMessage);
                    break;

                case 57:
                    aSessionHandler.handleModifyOnDemandWatchlistSuccess(pMessage);
                    break;

                case 58:
                    aSessionHandler.handleModifyOnDemandWatchlistFailure(pMessage);
                    break;

                // 99 and 100 have a success code only. There is no failure code and no request
                // code in BackgroundHandler, so nothing in these two switches produces them.
                case 99:
                    aSessionHandler.handleGetQuizSuccess(pMessage);
                    break;

                case 100:
                    aSessionHandler.handleGetTVTopicsSuccess(pMessage);
                    break;

                case 102:
                    aSessionHandler.handleGetCinemaDataSuccess(pMessage);
                    break;

                case 103:
                    aSessionHandler.handleGetCinemaDataFailure(pMessage);
                    break;

                case 105:
                    aSessionHandler.handleGetCinemaMovieDetailsSuccess(pMessage);
                    break;

                case 106:
                    aSessionHandler.handleGetCinemaMovieDetailsFailure(pMessage);
                    break;

                case 108:
                    aSessionHandler.handleGetCinemaMovieItemsSuccess(pMessage);
                    break;

                case 109:
                    aSessionHandler.handleGetCinemaMovieItemsFailed(pMessage);
                    break;

                case 111:
                    aSessionHandler.handleCinemaWatchlistItemsSuccess(pMessage);
                    break;

                case 112:
                    aSessionHandler.handleCinemaWatchlistItemsFailed(pMessage);
                    break;

                case 114:
                    aSessionHandler.handleModifyCinemaWatchlistSuccess(pMessage);
                    break;

                case 115:
                    aSessionHandler.handleModifyCinemaWatchlistFailure(pMessage);
                    break;

                case 117:
                    aSessionHandler.handleGetPlayTimesSuccess(pMessage);
                    break;

                case 118:
                    aSessionHandler.handleGetPlayTimesFailed(pMessage);
                    break;
            }
        }
    }


    public interface LoginListener {
        public void onLoginSuccess(String pMessage);
        public void onLoginFailure(String pMessage);
    }

    /**
     * Implementers get every LoginListener callback, plus a decision callback that has no result
     * code of its own in ForegroundHandler.
     */
    public interface LoginInteractionListener extends LoginListener {
        public void onLoginDecision(Object pDecision);
    }

    public interface LogoutListener {
        public void onLogoutSuccess(String pMessage);
        public void onLogoutFailure(String pMessage);
    }

    public interface AppStartListener {
        public void onAppStartUpdate(String pMessage);
        public void onAppStartSuccess(String pMessage);
        public void onAppStartFailure(String pMessage);
    }

    public interface SaveListener {
        public void onSaveSuccess(String pMessage);
        public void onSaveFailure(String pMessage);
    }

    public interface RegisterListener {
        public void onRegisterSuccess(String pMessage);
        public void onRegisterFailure(String pMessage);
    }

    public interface WatchItemListener {
        public void onWatchItemSuccess(String pMessage, ModificationResult pResult);
        public void onWatchItemFailure(String pMessage, ModificationResult pResult);
    }

    public interface PreselectionListener {
        public void onPreselectionSuccess(String pMessage);
        public void onPreselectionFailure(String pMessage);
    }

    public interface RedeemCouponListener {
        public void onRedeemCouponSuccess(String pMessage);
        public void onRedeemCouponFailure(String pMessage);
    }

    public interface SubscriberCheckListener {
        public void onSubscriberCheckSuccess(String pMessage);
        public void onSubscriberCheckFailure(String pMessage);
    }

    public interface SubscriberConfirmListener {
        public void onSubscriberConfirmSuccess(String pMessage);
        public void onSubscriberConfirmFailure(String pMessage);
    }

    /**
     * Only 39 and 40 are routed for quiz loading, so the missing-login callback has no message
     * code of its own. It has to be chosen inside the load result handlers.
     */
    public interface UserQuizLoadListener {
        public void onUserQuizLoadSuccess(String pMessage);
        public void onUserQuizLoadFailure(String pMessage);
        public void onUserQuizLoadMissingLogin(String pMessage);
    }

    public interface UserQuizSaveListener {
        public void onUserQuizSaveSuccess(String pMessage);
        public void onUserQuizSaveFailure(String pMessage);
    }

    public interface OnDemandDataListener {
        public void onDemandDataSuccess(String pImageServer, String pProviderBasePath, @NonNull ArrayList<FilterBase> pGenres, @NonNull ArrayList<FilterBase> pOfferTypes, @NonNull ArrayList<FilterBase> pQualities, @NonNull ArrayList<FilterBase> pProviders, @NonNull ArrayList<FilterBase> pCategories, @NonNull ArrayList<FilterBase> pSortFields, @NonNull ArrayList<FilterBase> pLanguages);
        public void onDemandDataFailed(String pMessage);
    }

    /**
     * pFinished comes with every successful batch, so a caller can get several success calls for
     * one listener.
     */
    public interface OnDemandItemsListener {
        public void onDemandItemsSuccess(ArrayList<OnDemandItem> pItems, boolean pFinished);
        public void onDemandItemsFailed(String pMessage);
    }

    /**
     * The detail id is returned on both success and failure. A caller with several detail requests
     * pending can therefore match each result to its request.
     */
    public interface OnDemandDetailsListener {
        public void onDemandDetailsSuccess(OnDemandItem pItem, long pDetailId);
        public void onDemandDetailsFailed(long pDetailId, String pMessage);
    }

    public interface OnDemandWatchlistItemsListener {
        public void onDemandWatchlistItemsSuccess(ArrayList<OnDemandItem> pItems);
        public void onDemandWatchlistItemsFailed(String pMessage);
    }

    /**
     * The item id is echoed on both outcomes together with the ModificationResult. The caller does
     * not have to keep its own record of which item was being changed.
     */
    public interface OnDemandWatchlistModifyListener {
        public void onDemandWatchlistModifySuccess(String pMessage, ModificationResult pResult, long pItemId);
        public void onDemandWatchlistModifyFailed(String pMessage, ModificationResult pResult, long pItemId);
    }

    public interface CinemaDataListener {
        public void onCinemaDataSuccess(String pMessage, @NonNull ArrayList<FilterBase> pCategories, @NonNull ArrayList<FilterBase> pCinemaFilter, @NonNull ArrayList<FilterBase> pDates, @NonNull ArrayList<FilterBase> pLocations, @NonNull ArrayList<FilterBase> pRegions, @NonNull ArrayList<FilterBase> pSortFields, @NonNull ArrayList<Theater> pTheaters, String pDateRangeMin, String pDateRangeMax);
        public void onCinemaDataFailed(String pMessage);
    }

    public interface CinemaMovieDetailsListener {
        public void onCinemaMovieDetailsSuccess(Movie pItem, long pDetailId);
        public void onCinemaMovieDetailsFailed(long pDetailId, String pMessage);
    }

    public interface CinemaMovieItemsListener {
        public void onCinemaMovieItemsSuccess(ArrayList<Movie> pItems, boolean pFinished);
        public void onCinemaMovieItemsFailed(String pMessage);
    }

    public interface CinemaWatchlistItemsListener {
        public void onCinemaWatchlistItemsSuccess(ArrayList<Movie> pItems);
        public void onCinemaWatchlistItemsFailed(String pMessage);
    }

    public interface CinemaWatchlistModifyListener {
        public void onCinemaWatchlistModifySuccess(String pMessage, ModificationResult pResult, long pItemId);
        public void onCinemaWatchlistModifyFailed(String pMessage, ModificationResult pResult, long pItemId);
    }

    /**
     * The requested theater ids come back on both paths, including failure, where there are no
     * Presentation items to identify the request.
     */
    public interface PlayTimesListener {
        public void onPlayTimesSuccess(ArrayList<Presentation> pItems, long[] pTheaterIds);
        public void onPlayTimesFailed(String pMessage, long[] pTheaterIds);
    }

    /**
     * These five outputs also appear in LoginData, SaveData and AppStartData. Code that applies
     * them to the model can treat all four holders alike.
     */
    private static class PulseData {
        ArrayList<Long> outCinemaWatchItems;
        ChannelGroup[] outChannelGroups;
        ArrayList<Long> outOnDemandWatchItems;
        UserProfile outUserProfile;
        WatchItemNG[] outWatchItems;
    }

    private static class LoginData {
        HttpCookie outCookie;
        URI outCookieUri;
        CookieManager tmpCookieManager;
        String outMessage, outSessionName, outSessionValue;
        ArrayList<Long> outCinemaWatchItems;
        ArrayList<Long> outOnDemandWatchItems;
        ChannelGroup[] outChannelGroups;
        UserProfile outUserProfile;
        WatchItemNG[] outWatchItems;
        LoginListener inListener;
        String inPassword;
        String inPostData;
        String inUsername;
        long outSessionDuration, outSessionTimeout;
    }

    private static class LogoutData {
        CookieManager inCookieManager;
        LogoutListener inListener;
        String outMessage;
    }

    /**
     * All four broadcast callbacks are empty. Registering this object as an
     * IBroadcastDataNGListener therefore posts no messages and changes none of its fields.
     */
    private static class AppStartData implements IBroadcastDataNGListener {
        AppStartListener inListener;
        ArrayList<Long> outCinemaWatchItems;
        String outMessage, outProgress, outChannelBasePath, outGenreBasePath, outDataRequestUrl, outDataRequestUrlQS, outAppDataAdvertisingId;
        ArrayList<Long> outOnDemandWatchItems;
        ChannelGroup[] outAppDataChannelGroups, outChannelGroups;
        Channel[] outAppDataChannels;
        Genre[] outAppDataGenres;
        UserProfile outUserProfile;
        WatchItemNG[] outWatchItems;
        ListingAdsNG outAppDataAdsCalendar, outAppDataAdsDetails, outAppDataAdsHighlighs, outAppDataAdsProgram, outAppDataAdsSearch, outAppDataAdsTVTopics, outAppDataAdsTVPlaner;
        SASInterstitialAd outAppDataAdsInterstitial;
        boolean inResume, outAppDataCouponSupportEnabled, outAppDataRatingPopupEnabled;
        int outAppDataChannelsPerRequest, outAppDataPastCalendarDays, outAppDataWatchItemLimit;

        @Override
        public void onBroadcastDataStart(BroadcastDataNG pData) {}

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG pData) {}

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage) {}

        @Override
        public void onBroadcastDataDone(BroadcastDataNG pData) {}

    }

    private static class SaveData {
        SaveListener inListener;
        String outMessage, inPassword, inPostData;
        ArrayList<Long> outCinemaWatchItems;
        ArrayList<Long> outOnDemandWatchItems;
        ChannelGroup[] outChannelGroups;
        UserProfile outUserProfile;
        WatchItemNG[] outWatchItems;
    }

    private static class RegisterData {
        RegisterListener inListener;
        String outMessage, inEmail, inPassword, inUsername;
    }

    private static class WatchItemData {
        WatchItemListener inListener;
        BroadcastNG outBroadcast;
        String outMessage;
        WatchItemNG[] outItems;
        long inBroadcastId;
        RememberType inRememberType;
    }

    /**
     * The handler given here must be the foreground one. Only ForegroundHandler dispatches 24 and
     * 25, and BackgroundHandler would drop them.
     */
    private static class WatchItemBroadcastDataNGListener implements IBroadcastDataNGListener {

        private Handler aHandler;
        private WatchItemData aData;

        /**
         * The same WatchItemData instance is filled here and then carried as Message.obj. The
         * result handler reads the fields written by this listener from that instance.
         */
        WatchItemBroadcastDataNGListener(Handler pHandler, WatchItemData pData) {

            aHandler = pHandler;
            aData = pData;
        }

        @Override
        public void onBroadcastDataStart(BroadcastDataNG pData) {}

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG pData) {}

        /**
         * The failure message is posted through aHandler, so the result is handled on that
         * handler's looper whatever thread calls this method.
         */
        @Override
        public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage) {

            // 25: watch item failure
            Message.obtain(aHandler, 25, aData).sendToTarget();
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG pData) {

            // A finished load without a broadcast is reported as failure 25. The success path is
            // therefore only taken with outBroadcast set.
            if (pData.broadcast != null) {

                // This field is assigned before the message is sent. The handler side reads it
                // from the same object when code 24 is delivered.
                aData.outBroadcast = pData.broadcast;
                // 24: watch item success
                Message.obtain(aHandler, 24, aData).sendToTarget();

            } else {

                Message.obtain(aHandler, 25, aData).sendToTarget();
            }
        }

    }

    private static class PreselectionData {
        PreselectionListener inListener;
        String outMessage;
        ChannelGroup[] outChannelGroups;
    }

    private static class RedeemCouponData {
        RedeemCouponListener inListener;
        String outMessage, inCoupon;
        int outDays;
    }

    private static class SubscriberCheckData {
        SubscriberCheckListener inListener;
        boolean outOk;
        String outMessage, inSubscriber;
    }

    private static class SubscriberConfirmData {
        SubscriberConfirmListener inListener;
        boolean outOk;
        String outMessage, inSubscriber, inToken, inOrderId;
    }

    private static class UserQuizLoadData {
        boolean outDisclaimer;
        int inQuizId;
        SparseIntArray outAnswers;
        String outMessage;
        UserQuizLoadListener inListener;
    }

    private static class UserQuizSaveData {
        boolean inDisclaimer;
        int inQuizId;
        SparseIntArray inAnswers;
        String outMessage;
        UserQuizSaveListener inListener;
    }

    private static class OnDemandDataData {
        String outImageServer, outProviderBasePath, outMessage;
        ArrayList<FilterBase> outGenres, outOfferTypes, outQualities, outProviders, outCategories, outSortFields, outLanguages;
        OnDemandDataListener inListener;
    }

    private static class OnDemandItemsData {
        String outMessage, inRequestParams;
        ArrayList<OnDemandItem> outItems;
        OnDemandItemsListener inListener;
        OnDemandOverseer.OnDemandType inType;
        boolean outRequestFinished;
    }

    private static class OnDemandDetailsData {
        long inDetailId;
        String outMessage;
        OnDemandItem outItem;
        OnDemandDetailsListener inListener;
    }

    private static class OnDemandWatchlistItemsData {
        ArrayList<Long> inItemsIds;
        ArrayList<OnDemandItem> outItems;
        String outMessage;
        OnDemandWatchlistItemsListener inListener;
    }

    private static class OnDemandWatchlistModifyData {
        boolean inAdd;
        long inItemId;
        ArrayList<Long> outItems;
        String outMessage;
        OnDemandWatchlistModifyListener inListener;
        ModificationResult outResult;
    }

    private static class CinemaDataData {
        ArrayList<FilterBase> outCategories, outCinemaFilter, outDates, outLocations, outRegions, outSortFields;
        ArrayList<Theater> outTheaters;
        String outDateRangeMax, outDateRangeMin, outImageServer, outMessage;
        CinemaDataListener listener;
    }

    private static class CinemaMovieDetailsData {
        long inDetailId;
        Movie outItem;
        String outMessage;
        CinemaMovieDetailsListener listener;
    }

    private static class CinemaMovieItemsData {
        boolean outRequestFinished;
        String outMessage, inRequestParams;
        ArrayList<Movie> outItems;
        CinemaMovieItemsListener inListener;
        CinemaOverseer.CinemaType inType;
    }

    private static class CinemaWatchlistItemsData {
        ArrayList<Long> inItemsIds;
        ArrayList<Movie> outItems;
        String outMessage;
        CinemaWatchlistItemsListener inListener;
    }

    private static class CinemaWatchlistModifyData {
        boolean inAdd;
        long inItemId;
        ArrayList<Long> outItems;
        String outMessage;
        CinemaWatchlistModifyListener inListener;
        ModificationResult outResult;
    }

    private static class PlayTimesData {
        boolean outRequestFinished;
        String outMessage;
        ArrayList<Presentation> outItems;
        long[] inTheaterIds;
        PlayTimesListener inListener;
    }

    private static class GetQuizesData {
        JSONArray outArray;
    }

    private static class TVTopicsData {
        JSONArray outArray;
    }

}
