package de.evlator.tele.session

import android.os.Handler
import android.os.Looper
import android.os.Message
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.Genre
import de.evlator.tele.model.ISubProcessListener
import de.evlator.tele.model.UserProfile
import de.evlator.tele.onDemand.FilterBase
import de.evlator.tele.onDemand.IOnDemandDataTaskListener
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes work by message code: request codes go to BackgroundHandler and result codes to
 * ForegroundHandler. Each handler throws on any code its own `when` does not list.
 */
public object SessionHandler {

  /**
   * Holds weak references so registering does not keep a listener alive. Callers must keep their
   * own strong reference, or the listener is dropped once collected. CopyOnWriteArrayList lets
   * entries be removed while they are being iterated.
   */
  private val subProcessListeners : CopyOnWriteArrayList<WeakReference<ISubProcessListener>> = CopyOnWriteArrayList<WeakReference<ISubProcessListener>>()

  private fun triggerSubProcessUpdate(step: Int, subProcessInfo: String?) {
    // Walks the list backwards so that removing entry i does not shift the lower indices still to
    // be visited.
    for (i in subProcessListeners.indices.reversed()) {
      var listener: ISubProcessListener? = null
      val refListener: WeakReference<ISubProcessListener>? = subProcessListeners.get(i)
      val lTmpSubProcessListener: ISubProcessListener? = refListener?.get()
      if (lTmpSubProcessListener != null) {
        listener = lTmpSubProcessListener
      }
      if (listener != null) {
        listener.onSubProcessUpdate(step, subProcessInfo)
      } else {
        // Listener not there anymore, remove it so that it does not block GC
        subProcessListeners.remove(refListener)
      }
    }
  }

  /**
   * Null is ignored. Duplicates are found by identity (===), not equals(), and are logged instead
   * of added. Cleared references are not pruned here; they are only removed on the next update.
   */
  public fun addSubProcessListener(listener: ISubProcessListener?) {
    if (listener != null) {
      if (subProcessListeners.isNotEmpty()) {
        // This iterator reads a snapshot, so concurrent adds or removes do not disturb the scan.
        val it = subProcessListeners.iterator()
        while (it.hasNext()) {
          val l = it.next().get()
          if (l === listener) {
            Log.w("SessionHandler",
                "SubProcessListener [ " + listener.javaClass.name + " ] already exists")
            return // already there
          }
        }
      }
      subProcessListeners.add(WeakReference(listener))
    }
  }

  /**
   * Removes only the first entry whose referent is this exact instance. A null or unregistered
   * listener is a no-op.
   */
  public fun removeSubProcessListener(listener: ISubProcessListener?) {
    if (listener != null) {
      if (subProcessListeners.isNotEmpty()) {
        val it = subProcessListeners.iterator()
        while (it.hasNext()) {
          val refListener = it.next()
          if (refListener.get() === listener) {
            // WeakReference does not override equals(), so this removes exactly this entry object,
            // not every entry for the listener.
            subProcessListeners.remove(refListener)
            break
          }
        }
      }
    }
  }

  /**
   * Prints only when DEBUG is loggable for LOG_TAG, so it stays silent by default.
   */
  internal fun logMe(msg: String) {
    if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
      android.util.Log.println(android.util.Log.DEBUG, LOG_TAG, msg)
    }
  }

  public class LoginLogoutData constructor() {

    public var inListener: ILoginLogoutProgressListener? = null

    /**
     * lateinit: reading either credential before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var inUsername: String

    public lateinit var inPassword: String

    public var inPostData: String? = null

    public var outSessionName: String? = null

    public var outSessionValue: String? = null

    public var outUserProfile: UserProfile? = null

    public var outSessionDurationMillis: Long = -1L

    public var outSessionTimeout: Long = -1L

    /**
     * The out-lists are created empty and never reassigned, so readers get an empty list rather
     * than null when nothing was filled in.
     */
    public val outWatchItems: MutableList<WatchItem> = mutableListOf()

    public val outChannelGroups: MutableList<ChannelGroup> = mutableListOf()

    public val outOnDemandItems: MutableList<Long> = mutableListOf()

    public var outMessage: String? = null
  }

  public class AppStartData constructor() {

    public var inListener: IAppStartListener? = null

    public var outMessage: String? = null

    public var outProgress: String? = null

    public var outGenreBasePath: String? = null

    public var outChannelBasePath: String? = null

    public var outDataRequestUrl: String? = null

    public var outDataRequestUrlQS: String? = null

    /**
     * Unlike the lists in LoginLogoutData, these are nullable, so null and empty are distinct
     * states here.
     */
    public var outAppDataGenres: MutableList<Genre>? = null

    public var outAppDataChannels: MutableList<Channel>? = null

    public var outAppDataChannelGroups: MutableList<ChannelGroup>? = null

    public var outUserProfile: UserProfile? = null

    public var outWatchItems: MutableList<WatchItem>? = null

    public var outUserChannelGroups: MutableList<ChannelGroup>? = null

    public var outOnDemandWatchItems: MutableList<Long>? = null
  }

  public class OnDemandData constructor() {

    public var inListener: IOnDemandDataTaskListener? = null

    public var outMessage: String? = null

    public var outImageServer: String? = null

    public var outProviderBasePath: String? = null

    public val outOfferTypes: MutableList<FilterBase<*>> = mutableListOf()

    public val outLanguages: MutableList<FilterBase<*>> = mutableListOf()

    public val outProviders: MutableList<FilterBase<*>> = mutableListOf()

    public val outGenres: MutableList<FilterBase<*>> = mutableListOf()

    public val outCategories: MutableList<FilterBase<*>> = mutableListOf()

    public val outSortFields: MutableList<FilterBase<*>> = mutableListOf()

    public val outResolutions: MutableList<FilterBase<*>> = mutableListOf()
  }

  private class OnDemandDetailData constructor() {

    public var inOnDemandDetailListener: IOnDemandDetailTaskListener? = null

    /**
     * Defaults to -1 until a caller assigns an id.
     */
    public var inItemId: Long = -1L

    public var outMessage: String? = null

    public var outItem: OnDemandItem? = null
  }

  /**
   * Any result code missing from this `when` throws IllegalArgumentException. A new *_SUCCESS or
   * *_FAILED constant therefore needs a branch here.
   */
  private class ForegroundHandler constructor(looper: Looper) : Handler(looper) {

    public override fun handleMessage(msg: Message) {
      when (msg.what) {
        SESSION_PULSE_SUCCESS -> {
          handleSessionPulseSuccess(msg)
        }
        SESSION_PULSE_FAILED -> {
          handleSessionPulseFailed(msg)
        }
        LOGIN_SUCCESS -> {
          handleLoginSuccess(msg)
        }
        LOGIN_FAILED -> {
          handleLoginFailure(msg)
        }
        LOGIN_SAVE_SUCCESS -> {
          handleLoginSaveSuccess(msg)
        }
        LOGIN_SAVE_FAILED -> {
          handleLoginSaveFailure(msg)
        }
        LOGOUT_SUCCESS -> {
          handleLogoutSuccess(msg)
        }
        LOGOUT_FAILED -> {
          handleLogoutFailure(msg)
        }
        SAVE_USER_SETTINGS_SUCCESS -> {
          handleSaveUserSettingsSuccess(msg)
        }
        SAVE_USER_SETTINGS_FAILED -> {
          handleSaveUserSettingsFailure(msg)
        }
        APP_START_UPDATE -> {
          handleAppStartUpdate(msg)
        }
        APP_START_SUCCESS -> {
          handleAppStartSuccess(msg)
        }
        APP_START_FAILED -> {
          handleAppStartFailed(msg)
        }
        REGISTER_SUCCESS -> {
          handleRegisterSuccess(msg)
        }
        REGISTER_FAILED -> {
          handleRegisterFailure(msg)
        }
        MODIFY_WATCH_ITEM_SUCCESS -> {
          handleModifyWatchItemSuccess(msg)
        }
        MODIFY_WATCH_ITEM_FAILED -> {
          handleModifyWatchItemFailure(msg)
        }
        LOAD_QUIZ_DATA_SUCCESS -> {
          handleLoadUserQuizDataSuccess(msg)
        }
        LOAD_QUIZ_DATA_FAILED -> {
          handleLoadUserQuizDataFailure(msg)
        }
        SAVE_QUIZ_DATA_SUCCESS -> {
          handleSaveUserQuizDataSuccess(msg)
        }
        SAVE_QUIZ_DATA_FAILED -> {
          handleSaveUserQuizDataFailure(msg)
        }
        ON_DEMAND_DATA_SUCCESS -> {
          handleOnDemandTaskSuccess(msg)
        }
        ON_DEMAND_DATA_FAILED -> {
          handleOnDemandTaskFailure(msg)
        }
        ON_DEMAND_ITEMS_SUCCESS -> {
          handleOnDemandItemsSuccess(msg)
        }
        ON_DEMAND_ITEMS_FAILED -> {
          handleOnDemandItemsFailure(msg)
        }
        GET_ON_DEMAND_DETAIL_SUCCESS -> {
          handleGetOnDemandDetailSuccess(msg)
        }
        GET_ON_DEMAND_DETAIL_FAILED -> {
          handleGetOnDemandDetailFailure(msg)
        }
        ON_DEMAND_WATCHLIST_ITEMS_SUCCESS -> {
          handleOnDemandWatchlistItemsSuccess(msg)
        }
        ON_DEMAND_WATCHLIST_ITEMS_FAILED -> {
          handleOnDemandWatchlistItemsFailure(msg)
        }
        MODIFY_ON_DEMAND_WATCHLIST_SUCCESS -> {
          handleModifyOnDemandWatchlistSuccess(msg)
        }
        MODIFY_ON_DEMAND_WATCHLIST_FAILURE -> {
          handleModifyOnDemandWatchlistFailure(msg)
        }
        GET_QUIZZES_SUCCESS -> {
          handleGetQuizzesSuccess(msg)
        }
        else -> throw IllegalArgumentException("Unknown msgId = " + msg.what + " found in foregroundHandler")
      }
    }
  }

  /**
   * Same rule for request codes: each one must have a branch or dispatch throws.
   */
  private class BackgroundHandler constructor(looper: Looper) : Handler(looper) {

    public override fun handleMessage(msg: Message) {
      when (msg.what) {
        SESSION_PULSE -> {
          handleSessionPulse(msg)
        }
        LOGIN -> {
          handleLogin(msg)
        }
        LOGOUT -> {
          handleLogout(msg)
        }
        LOGIN_SAVE -> {
          handleLoginSave(msg)
        }
        SAVE_USER_SETTINGS -> {
          handleSaveUserSettings(msg)
        }
        APP_START -> {
          handleAppStart(msg)
        }
        REGISTER -> {
          handleRegister(msg)
        }
        MODIFY_WATCH_ITEM -> {
          handleModifyWatchItem(msg)
        }
        LOAD_QUIZ_DATA -> {
          handleLoadUserQuizData(msg)
        }
        SAVE_QUIZ_DATA -> {
          handleSaveUserQuizData(msg)
        }
        ON_DEMAND_DATA -> {
          handleOnDemandData(msg)
        }
        ON_DEMAND_ITEMS -> {
          handleOnDemandItems(msg)
        }
        GET_ON_DEMAND_DETAIL -> {
          handleGetOnDemandDetail(msg)
        }
        ON_DEMAND_WATCHLIST_ITEMS -> {
          handleOnDemandWatchListItems(msg)
        }
        MODIFY_ON_DEMAND_WATCHLIST -> {
          handleModifyOnDemandWatchlist(msg)
        }
        else -> throw IllegalArgumentException("Unknown msgId = " + msg.what + " found in backgroundHandler")
      }
    }
  }

  /**
   * Codes come in triples: request n, success n+1, failure n+2 (e.g. LOGIN 4, LOGIN_SUCCESS 5,
   * LOGIN_FAILED 6). Values must stay unique, because with duplicate values only the first
   * matching `when` branch would ever run. Declaration order has no meaning; only the values do.
   */
  private const val LOGIN: Int = 4

  private const val LOGIN_SUCCESS: Int = 5

  private const val LOGIN_FAILED: Int = 6

  private const val LOGIN_SAVE: Int = 7

  private const val LOGIN_SAVE_SUCCESS: Int = 8

  private const val LOGIN_SAVE_FAILED: Int = 9

  private const val LOGOUT: Int = 10

  private const val LOGOUT_SUCCESS: Int = 11

  private const val LOGOUT_FAILED: Int = 12

  private const val SAVE_USER_SETTINGS: Int = 13

  private const val SAVE_USER_SETTINGS_SUCCESS: Int = 14

  private const val SAVE_USER_SETTINGS_FAILED: Int = 15

  private const val REGISTER: Int = 20

  private const val REGISTER_SUCCESS: Int = 21

  private const val REGISTER_FAILED: Int = 22

  /**
   * Lowest value, although it is declared after the login group.
   */
  private const val SESSION_PULSE: Int = 1

  private const val SESSION_PULSE_SUCCESS: Int = 2

  private const val SESSION_PULSE_FAILED: Int = 3

  private const val APP_START: Int = 16

  private const val APP_START_UPDATE: Int = 17

  private const val APP_START_SUCCESS: Int = 18

  private const val APP_START_FAILED: Int = 19

  private const val MODIFY_WATCH_ITEM: Int = 23

  private const val MODIFY_WATCH_ITEM_SUCCESS: Int = 24

  private const val MODIFY_WATCH_ITEM_FAILED: Int = 25

  private const val LOAD_QUIZ_DATA: Int = 38

  private const val LOAD_QUIZ_DATA_SUCCESS: Int = 39

  private const val LOAD_QUIZ_DATA_FAILED: Int = 40

  private const val SAVE_QUIZ_DATA: Int = 41

  private const val SAVE_QUIZ_DATA_SUCCESS: Int = 42

  private const val SAVE_QUIZ_DATA_FAILED: Int = 43

  private const val ON_DEMAND_DATA: Int = 44

  private const val ON_DEMAND_DATA_SUCCESS: Int = 45

  private const val ON_DEMAND_DATA_FAILED: Int = 46

  private const val ON_DEMAND_ITEMS: Int = 47

  private const val ON_DEMAND_ITEMS_SUCCESS: Int = 48

  private const val ON_DEMAND_ITEMS_FAILED: Int = 49

  private const val ON_DEMAND_WATCHLIST_ITEMS: Int = 53

  private const val ON_DEMAND_WATCHLIST_ITEMS_SUCCESS: Int = 54

  private const val ON_DEMAND_WATCHLIST_ITEMS_FAILED: Int = 55

  private const val MODIFY_ON_DEMAND_WATCHLIST: Int = 56

  private const val MODIFY_ON_DEMAND_WATCHLIST_SUCCESS: Int = 57

  private const val MODIFY_ON_DEMAND_WATCHLIST_FAILURE: Int = 58

  private const val GET_ON_DEMAND_DETAIL: Int = 50

  private const val GET_ON_DEMAND_DETAIL_SUCCESS: Int = 51

  private const val GET_ON_DEMAND_DETAIL_FAILED: Int = 52

  /**
   * Stands alone, with no request or failure code beside it.
   */
  private const val GET_QUIZZES_SUCCESS: Int = 59

  /**
   * 19 characters. Keep it at 23 or fewer, since isLoggable throws for longer tags on older
   * Android releases.
   */
  private const val LOG_TAG: String = "Pit_SESSION_HANDLER"
}
