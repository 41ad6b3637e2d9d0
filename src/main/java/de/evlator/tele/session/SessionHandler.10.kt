package de.evlator.tele.session

import android.util.SparseIntArray
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.UserProfile
import de.evlator.tele.onDemand.IOnDemandItemTaskListener
import de.evlator.tele.onDemand.IOnDemandWatchlistModifyTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.organizer.IWatchItemModifyTaskListener
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.quiz.Quiz

// Nested data holder classes that carry inputs and outputs for the session tasks.
class SessionHandler {

    class WatchItemData {
        var outItems: List<WatchItem>? = null
        var outMessage: String? = null
        var outBroadcast: Broadcast? = null
        var inListener: IWatchItemModifyTaskListener? = null
        /**
         * The item and channel ids both start at -1 until a caller assigns them.
         */
        var inItemId: Long = -1L
        var inChannelId: Int = -1
        var inRememberType: RememberType? = null
    }

    class OnDemandItemData {
        var outMessage: String? = null
        var outRequestFinished: Boolean = false
        var inRequestParams: String? = null
        /**
         * outItems is a val, so the list object stays fixed for the holder's lifetime and only its
         * contents can change.
         */
        val outItems = mutableListOf<OnDemandItem>()
        var inType: Int = 0
        var inListener: IOnDemandItemTaskListener? = null
        /**
         * Defaults to true, so a holder counts as an initial request unless a caller sets it to
         * false.
         */
        var inInitialRequest: Boolean = true
    }

    class OnDemandWatchlistItemData {
        val outItems = mutableListOf<OnDemandItem>()
        var outMessage: String? = null
        var inListener: IOnDemandItemTaskListener? = null
        var inItemIds: List<Long>? = null
    }

    class OnDemandWatchlistModifyData {
        var inItemId: Long = -1L
        var inAdd: Boolean = false
        var outItems: List<Long>? = null
        var outMessage: String? = null
        /**
         * Defaults to INVALID, so a holder whose result is never set reports INVALID rather than
         * null.
         */
        var outResult: ModificationResult = ModificationResult.INVALID
        var inListener: IOnDemandWatchlistModifyTaskListener? = null
    }

    private class SaveUserSettingsData {
        var outChannelGroups: List<ChannelGroup>? = null
        /**
         * Unlike the nullable fields, inPostData is lateinit, so reading it before assignment
         * throws UninitializedPropertyAccessException.
         */
        lateinit var inPostData: String
        var inPassword: String? = null
        var inListener: ISaveUserSettingsProgressListener? = null
        var outUserProfile: UserProfile? = null
        var outOnDemandWatchItem: List<Long>? = null
        var outMessage: String? = null
        var outWatchItems: List<WatchItem>? = null
    }

    private class UserQuizSaveData {
        var inAnswers: SparseIntArray? = null
        var inDisclaimerChecked: Boolean = false
        var outMessage: String? = null
        var inListener: ISaveUserQuizProgressListener? = null
        var inQuizId: Int = -1
    }

    private class UserQuizLoadData {
        var inListener: ILoadUserQuizProgressListener? = null
        var outMessage: String? = null
        var inQuizId: Int = -1
        var outDisclaimerChecked: Boolean = false
        var outAnswers: SparseIntArray? = null
    }

    private class QuizData {
        var outQuizzes: List<Quiz>? = null
    }

    private class RegisterData {
        /**
         * All three strings are lateinit and must be assigned before they are read, or access
         * throws UninitializedPropertyAccessException.
         */
        lateinit var inUsername: String
        lateinit var email: String
        lateinit var inPassword: String
        var inListener: IRegisterProgressListener? = null
        var outMessage: String? = null
    }

    private class PulseData {
        var outUserProfile: UserProfile? = null
        var outUserChannelGroups: List<ChannelGroup>? = null
        var outWatchItems: List<WatchItem>? = null
        var outOnDemandWatchItems: List<Long>? = null
    }
}
