/*
 * Session is a process-wide singleton that holds shared app state: live lists of channels, genres,
 * channel groups and quizzes, the user profile, and the login and session-cookie state kept in
 * PreferencesManager and the OkHttp cookie jar. Editing the user's channel group and profile
 * follows an edit-copy workflow: an edit object is created lazily from the stored item, changed
 * and republished with updateValue, then either committed or rolled back. A snapshot must be taken
 * before a rollback for that rollback to restore earlier edits. Committing the channel group saves
 * local data and self-updates mainAllChannelGroups, which fires the init observer that resets
 * ALL_MAIN.
 */
package de.evlator.tele.session

import android.os.SystemClock

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.evlator.httpx.HttpClient
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.model.AbstractItemUpdate
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.DataSelector
import de.evlator.tele.model.EditChannelGroup
import de.evlator.tele.model.EditUserProfile
import de.evlator.tele.model.Genre
import de.evlator.tele.model.MutableListLiveData
import de.evlator.tele.model.MutableLiveData
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.UserProfile
import de.evlator.tele.quiz.Quiz
import de.evlator.tele.util.Log

import java.net.URI

import okhttp3.Cookie

object Session {
    private const val TAG = "Session"

    /** Default time threshold_ms. */
    const val DEFAULT_THRESHOLD_MS = 1 * 60 * 1000L
    /** The base URL of the server for data request. */
    var dataRequestUrl: String? = null
    var dataRequestUrlQS: String? = null
    /**
     * Stays -1 until refreshUserSessionTime runs, so any stored session counts as needing a
     * refresh until then, because -1 minus 60000 is below every elapsedRealtime value.
     */
    var userSessionTimeout = -1L
        private set
    /**
     * This is added to the current elapsed time on each refresh: 15 × 60 × 1000 = 900000 ms.
     */
    var userSessionDurationMillis = 15 * 60 * 1000L

    val channels = MutableListLiveData<Channel>()
    val genres = MutableListLiveData<Genre>()
    val mainChannelGroups = MutableListLiveData<ChannelGroup>()
    val mainAllChannelGroups = MutableListLiveData<ChannelGroup>()
    val editUserChannelGroup = MutableLiveData<EditChannelGroup>()
    val editUserChannelGroupSnapShot = MutableLiveData<EditChannelGroup>()
    val userProfile = MutableLiveData<UserProfile>()
    val editUserProfile = MutableLiveData<EditUserProfile>()
    val quizzes = MutableListLiveData<Quiz>()
    private val userQuizzes = MutableListLiveData<Quiz>()

    /**
     * observeForever has no lifecycle owner, so this observer stays registered for the lifetime of
     * the object.
     */
    init {
        // reset the channel ids of ALL_MAIN whenever the channel groups change
        mainAllChannelGroups.observeForever {
            ChannelGroup.ALL_MAIN.channelIds = intArrayOf()
            ChannelGroup.ALL_MAIN.channels
        }
    }

    /**
     * When clearFirst is set, the jar is cleared even if the name or value turns out to be blank
     * and no cookie is added. If the client's jar is not a SessionCookieJar, only an error is
     * logged.
     */
    fun createAndAddSessionCookie(url: String, sessionName: String? = null, sessionValue: String? = null, clearFirst: Boolean = false) {
        if (clearFirst) (HttpClient.getOkHttpClient().cookieJar as? SessionCookieJar)?.clearCookies()
        if (sessionName.isNullOrBlank() || sessionValue.isNullOrBlank()) {
            Log.e(TAG, "Error create cookie for url = $url")
            return
        }

        val uri = URI.create(url)

        val cookie = Cookie.Builder()
            .name(sessionName)
            .value(sessionValue)
            .path(uri.path)
            .domain(uri.host)
            .build()

        (HttpClient.getOkHttpClient().cookieJar as? SessionCookieJar)?.add(cookie)
            ?: Log.e(TAG, "Error create cookie for url = $url")
    }

    val isAutoLogin: Boolean get() = PreferencesManager.getAutoLogin()

    /**
     * Both the stored username and the stored password must be non-blank.
     */
    fun hasLogin(): Boolean {
        return !PreferencesManager.getUsername().isNullOrBlank() && !PreferencesManager.getUserPassword().isNullOrBlank()
    }

    fun hasUserSession(): Boolean {
        return !PreferencesManager.getUserSessionName().isNullOrBlank() && !PreferencesManager.getUserSessionValue().isNullOrBlank()
    }

    /**
     * Becomes true one minute before expiry. For example, with userSessionTimeout 1000000 it is
     * true once elapsedRealtime passes 940000.
     */
    val isSessionRefreshRequired: Boolean get() {
        return hasUserSession() && userSessionTimeout - DEFAULT_THRESHOLD_MS < SystemClock.elapsedRealtime()
    }

    fun refreshUserSessionTime() {
        // elapsedRealtime counts from boot, so changes to the wall clock do not move the deadline.
        userSessionTimeout = SystemClock.elapsedRealtime() + userSessionDurationMillis
    }

    /**
     * userSessionTimeout is left unchanged, but hasUserSession now returns false, so
     * isSessionRefreshRequired returns false.
     */
    fun clearUserSession() {
        PreferencesManager.setUserSessionName(null)
        PreferencesManager.setUserSessionValue(null)
        (HttpClient.getOkHttpClient().cookieJar as? SessionCookieJar)?.clearCookies()
    }

    /*
     * data
     */
    /**
     * get user name
     */
    fun getUserNameForSession(): String? = PreferencesManager.getUsername()

    /**
     * get user password
     */
    fun getPasswordForSession(): String? = PreferencesManager.getUserPassword()

    fun getChannelById(channelId: Int): Channel? = channels.value?.let { Channel.findItemById(channelId, it.toTypedArray()) }

    /**
     * Fallback chain: the selected group, then USER if it has channels, then the group with id 1
     * if it is non-empty, then ALL_MAIN. Example: selected id 7 is unknown, USER is empty and
     * group 1 is empty, so the result is ALL_MAIN.
     */
    fun getCurrentChannelGroup(): ChannelGroup? {
        val channelGroupId = DataSelector.selectedChannelGroupId
        var selChannelGroup = getChannelGroupById(channelGroupId)
        if (selChannelGroup == null) {
            selChannelGroup = getUserChannelGroup()
            if (selChannelGroup.channels.isEmpty()) selChannelGroup = getChannelGroupById(1)
            if (selChannelGroup == null || selChannelGroup.channels.isEmpty()) selChannelGroup = getDefaultChannelGroup()
        }
        if (selChannelGroup == null && channelGroupId != 0) selChannelGroup = ChannelGroup.ALL_MAIN
        return selChannelGroup
    }

    fun getChannelGroupById(channelGroupId: Int): ChannelGroup? {
        // 0 stands for all channels, -3 for the user's own group
        return when (channelGroupId) {
            0 -> ChannelGroup.ALL_MAIN
            -3 -> ChannelGroup.USER
            else -> {
                val value = mainChannelGroups.value
                if (value != null) {
                    ChannelGroup.findItemById(channelGroupId, value)
                } else {
                    // This happens when mainChannelGroups has no value yet. A non-fatal report is
                    // recorded and null is returned instead of throwing.
                    FirebaseCrashlytics.getInstance().recordException(Throwable("Session getChannelGroupById Error -> no ChannelGroups set"))
                    null
                }
            }
        }
    }

    fun getDefaultChannelGroup(): ChannelGroup {
        return ChannelGroup.ALL_MAIN
    }

    fun getUserChannelGroup(): ChannelGroup = ChannelGroup.USER

    /**
     * Creates the edit copy from USER on first use and publishes it, so later calls return the
     * same object.
     */
    fun getEditUserChannelGroupCreateIfNull(): EditChannelGroup {
        return editUserChannelGroup.value ?: getUserChannelGroup().edit().also {
            editUserChannelGroup.updateValue(it)
        }
    }

    /**
     * If USER has no channel ids, the group is dirty as soon as the edit copy has any. Otherwise
     * the edit copy's own isDirty decides. With no edit copy it is never dirty.
     */
    val isEditUserChannelGroupDirty: Boolean get() {
        editUserChannelGroup.value?.let {
            getUserChannelGroup().let { userChannelGroup ->
                if (userChannelGroup.channelIds.isEmpty()) {
                    if (it.channelIds.isNotEmpty()) return true
                } else if (it.isDirty) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The edit copy is changed in place, so updateValue republishes the same object to notify
     * observers. Returns false when there is no edit copy or addChannel refuses the id.
     */
    fun addChannelToEditUserChannelGroup(channelId: Int): Boolean {
        editUserChannelGroup.value?.let {
            if (it.addChannel(channelId)) {
                editUserChannelGroup.updateValue(it)
                return true
            }
        }
        return false
    }

    fun removeChannelFromEditUserChannelGroup(channelId: Int): Boolean {
        editUserChannelGroup.value?.let {
            if (it.removeChannel(channelId)) {
                editUserChannelGroup.updateValue(it)
                return true
            }
        }
        return false
    }

    /**
     * The clone keeps the current edits separate from later changes, and an edit copy is created
     * first if none exists.
     */
    fun snapShotEditUserChannelGroup() {
        editUserChannelGroupSnapShot.updateValue(getEditUserChannelGroupCreateIfNull().clone())
    }

    /**
     * With a snapshot, the snapshot's state is applied to the current edit copy, which must exist
     * because of the !!. Only an UPDATE result republishes the copy and drops the snapshot.
     * Without a snapshot, the edit copy is replaced by a fresh edit of USER.
     */
    fun rollBackEditUserChannelGroup() {
        editUserChannelGroupSnapShot.value?.let {
            val copy = editUserChannelGroup.value!!
            val update = copy.update(it)
            if (AbstractItemUpdate.UPDATE == update) {
                editUserChannelGroup.updateValue(copy)
                editUserChannelGroupSnapShot.updateValue(null)
            }
        } ?: editUserChannelGroup.updateValue(getUserChannelGroup().edit())
    }

    fun updateEditUserChannelGroup(channelGroup: ChannelGroup) {
        editUserChannelGroup.updateValue(channelGroup.edit())
    }

    /**
     * On UPDATE this saves local data, discards the snapshot and self-updates
     * mainAllChannelGroups, which fires the init observer that resets ALL_MAIN.
     */
    fun commitEditUserChannelGroup(): Boolean {
        var updated = false
        editUserChannelGroup.value?.let {
            updated = AbstractItemUpdate.UPDATE == it.commit()
            if (updated) {
                SessionHandler.saveLocalData()
                editUserChannelGroupSnapShot.updateValue(null)
                mainAllChannelGroups.triggerSelfUpdate()
            }
        }
        return updated
    }

    fun getGenreById(genreId: Int): Genre? {
        return genres.value?.let { Genre.findItem(genreId, it.toTypedArray()) }
    }

    /**
     * Bit i of broadcast.genres maps to genres[i], and the lowest set bit wins. Example: genres =
     * 0b0110 first matches at i = 1 and returns genres[1]'s clean name.
     */
    fun getGenreName(broadcast: Broadcast): String? {
        val count = genres.value?.size ?: 0
        for (i in 0 until count) {
            val bitMask = 1 shl i
            if ((broadcast.genres and bitMask) == bitMask) return genres.value!![i].getNameClean()
        }
        return null
    }

    /**
     * Throws if userQuizzes has no value. A new id is appended, while an existing id is updated in
     * place and the list is republished. Returns false when update reports no change.
     */
    fun addUserEditQuiz(quiz: Quiz): Boolean {
        val quizzes = userQuizzes.value ?: throw IllegalStateException("Value is null for Quizzes")
        val oldQuiz = Quiz.findItem(quiz.id, quizzes)
        if (oldQuiz == null) {
            userQuizzes.add(quiz)
        } else if (AbstractItemUpdate.UPDATE == oldQuiz.update(quiz)) {
            userQuizzes.updateValue(quizzes)
        } else {
            return false
        }
        return true
    }

    fun getUserEditQuiz(quizId: Int): Quiz? {
        val quizzes = userQuizzes.value ?: throw IllegalStateException("Value is null for Quizzes")
        return Quiz.findItem(quizId, quizzes)
    }

    fun updateQuizzes(quizzes: List<Quiz>?) {
        val value = this.quizzes.value
        // Skips the update when both the old and new lists are empty, which avoids notifying
        // observers for nothing. A null input is stored as an empty list.
        if (value.isNullOrEmpty() && quizzes.isNullOrEmpty()) return
        this.quizzes.updateValue(quizzes ?: mutableListOf())
    }

    fun getQuizById(quizId: Int): Quiz? {
        return quizzes.value?.find { it.id == quizId }
    }

    /**
     * When no edit copy exists, userProfile must already hold a value or the !! throws.
     */
    fun getGetEditUserProfile(): EditUserProfile {
        return editUserProfile.value ?: userProfile.value!!.edit().also {
            editUserProfile.updateValue(it)
        }
    }

    val isEditUserProfileDirty: Boolean get() = editUserProfile.value?.isDirty() ?: false

    /**
     * Returns true whenever an edit copy exists, whatever commit itself does.
     */
    fun commitEditUserProfile(): Boolean {
        return editUserProfile.value?.let {
            it.commit()
            true
        } ?: false
    }

    /**
     * Checks the edit copy, creating one if needed, so unsaved edits count. All six fields must be
     * non-blank.
     */
    fun isUserProfileFilledForQuiz(): Boolean {
        getGetEditUserProfile().let { userProfile ->
            return !userProfile.firstName.isNullOrBlank()
                    && !userProfile.lastName.isNullOrBlank()
                    && !userProfile.address.isNullOrBlank()
                    && !userProfile.zip.isNullOrBlank()
                    && !userProfile.city.isNullOrBlank()
                    && !userProfile.phone.isNullOrBlank()
        }
    }
}
