package de.evlator.tele.session

import android.os.Handler
import de.evlator.tele.model.ISubProcessListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A single process-wide instance, so handlers, URLs and listeners are shared state. Listeners are
 * held through weak references and are not kept alive by this list.
 */
object SessionHandler {

    /** Our logging tag */
    private const val TAG = "SessionHandler"

    /** Handler auf unserem Main-Thread */
    internal var foregroundHandler: Handler? = null
    /** Handler auf einem Hintergrund-Thread */
    private var backgroundHandler: Handler? = null

    // Server-URLs der Session; sie werden zur Laufzeit gesetzt.
    lateinit var urlRoot: String
    /**
     * Like urlRoot, these are lateinit: reading one before it is assigned throws
     * UninitializedPropertyAccessException, so they must be set before any request uses them.
     */
    lateinit var urlAppData: String
    lateinit var urlFmt: String
    lateinit var urlLogin: String
    lateinit var urlLogout: String
    lateinit var urlGetQuizzes: String
    lateinit var urlNews: String
    lateinit var urlOnDemandData: String
    lateinit var urlOnDemandDetails: String
    lateinit var urlOnDemandHighlights: String
    lateinit var urlOnDemandItems: String
    lateinit var urlOnDemandModifyWatchlist: String
    lateinit var urlOnDemandNewItems: String
    lateinit var urlPreselection: String
    lateinit var urlRedeemCoupon: String
    lateinit var urlRegister: String
    lateinit var urlSubscription: String
    lateinit var urlTvTopic: String
    lateinit var urlTvTopics: String
    lateinit var urlUserQuizDataSave: String
    lateinit var urlUserQuizDataLoad: String
    lateinit var urlUserSettings: String
    lateinit var urlWatchItem: String

    /** Gibt an, ob der periodische Session-Puls aktiv ist. */
    private var sessionPulseEnabled = false
    /** Intervall des Session-Pulses in Millisekunden, siehe [sessionPulseEnabled] */
    private const val SESSION_PULSE_INTERVAL = 5L * 60L * 1000L

    /** In dieser Liste registrieren sich alle Komponenten, die Callbacks der Sub-Prozesse benötigen. */
    private val subProcessListeners: CopyOnWriteArrayList<WeakReference<ISubProcessListener>> = CopyOnWriteArrayList()

    // Unsere IDs
    private const val MSG_SESSION_PULSE = 1
    /**
     * Each request ID is followed by its SUCCESS and FAILURE IDs, e.g. pulse 1, success 2, failure
     * 3. All IDs must stay distinct; new groups take the next free numbers after 59.
     */
    private const val MSG_SESSION_PULSE_SUCCESS = 2
    private const val MSG_SESSION_PULSE_FAILURE = 3

    /**
     * Login, login save and logout each form their own request/success/failure triple, 4 to 12.
     */
    private const val MSG_USER_LOGIN = 4
    private const val MSG_USER_LOGIN_SUCCESS = 5
    private const val MSG_USER_LOGIN_FAILURE = 6
    private const val MSG_USER_LOGIN_SAVE = 7
    private const val MSG_USER_LOGIN_SAVE_SUCCESS = 8
    private const val MSG_USER_LOGIN_SAVE_FAILURE = 9
    private const val MSG_USER_LOGOUT = 10
    private const val MSG_USER_LOGOUT_SUCCESS = 11
    private const val MSG_USER_LOGOUT_FAILURE = 12

    private const val MSG_USER_SAVE = 13
    private const val MSG_USER_SAVE_SUCCESS = 14
    private const val MSG_USER_SAVE_FAILURE = 15

    /**
     * App start has an extra UPDATE ID between the request and its outcome, so this group spans
     * four values, 16 to 19.
     */
    private const val MSG_APP_START = 16
    private const val MSG_APP_START_UPDATE = 17
    private const val MSG_APP_START_SUCCESS = 18
    private const val MSG_APP_START_FAILURE = 19

    private const val MSG_USER_REGISTER = 20
    private const val MSG_USER_REGISTER_SUCCESS = 21
    private const val MSG_USER_REGISTER_FAILURE = 22

    private const val MSG_USER_WATCH_ITEM = 23
    private const val MSG_USER_WATCH_ITEM_SUCCESS = 24
    private const val MSG_USER_WATCH_ITEM_FAILURE = 25

    private const val MSG_PRESELECTION = 26
    private const val MSG_PRESELECTION_SUCCESS = 27
    private const val MSG_PRESELECTION_FAILURE = 28

    private const val MSG_REDEEM_COUPON = 29
    private const val MSG_REDEEM_COUPON_SUCCESS = 30
    private const val MSG_REDEEM_COUPON_FAILURE = 31

    /**
     * Subscriber check and confirm are separate triples, 32 to 34 and 35 to 37.
     */
    private const val MSG_SUBSCRIBER_CHECK = 32
    private const val MSG_SUBSCRIBER_CHECK_SUCCESS = 33
    private const val MSG_SUBSCRIBER_CHECK_FAILURE = 34
    private const val MSG_SUBSCRIBER_CONFIRM = 35
    private const val MSG_SUBSCRIBER_CONFIRM_SUCCESS = 36
    private const val MSG_SUBSCRIBER_CONFIRM_FAILURE = 37

    private const val MSG_USER_QUIZ_DATA_LOAD = 38
    private const val MSG_USER_QUIZ_DATA_LOAD_SUCCESS = 39
    private const val MSG_USER_QUIZ_DATA_LOAD_FAILURE = 40
    private const val MSG_USER_QUIZ_DATA_SAVE = 41
    private const val MSG_USER_QUIZ_DATA_SAVE_SUCCESS = 42
    private const val MSG_USER_QUIZ_DATA_SAVE_FAILURE = 43

    private const val MSG_ON_DEMAND_DATA = 44
    private const val MSG_ON_DEMAND_DATA_SUCCESS = 45
    private const val MSG_ON_DEMAND_DATA_FAILURE = 46

    private const val MSG_ON_DEMAND_ITEMS = 47
    private const val MSG_ON_DEMAND_ITEMS_SUCCESS = 48
    private const val MSG_ON_DEMAND_ITEMS_FAILURE = 49

    private const val MSG_ON_DEMAND_DETAILS = 50
    private const val MSG_ON_DEMAND_DETAILS_SUCCESS = 51
    private const val MSG_ON_DEMAND_DETAILS_FAILURE = 52

    private const val MSG_ON_DEMAND_WATCHLIST_ITEMS = 53
    private const val MSG_ON_DEMAND_WATCHLIST_ITEMS_SUCCESS = 54
    private const val MSG_ON_DEMAND_WATCHLIST_ITEMS_FAILURE = 55

    private const val MSG_ON_DEMAND_WATCHLIST_MODIFY = 56
    private const val MSG_ON_DEMAND_WATCHLIST_MODIFY_SUCCESS = 57
    private const val MSG_ON_DEMAND_WATCHLIST_MODIFY_FAILURE = 58

    private const val MSG_GET_QUIZZES_SUCCESS = 59
}
