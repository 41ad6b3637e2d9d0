package de.evlator.net

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import de.evlator.net.internal.NetworkManager
import de.evlator.net.internal.NetworkManager21

import java.lang.ref.WeakReference

/**
 * Tracks whether a network connection is up. [connectionStatus] answers 1 while a network is
 * connected and 2 while none is. Listeners are told on the main thread when that status changes;
 * the system network callback is registered only while at least one listener is registered.
 *
 * Serves both generations: the main one registers [OnNetworkConnectionStatusChangeListener]s, the
 * old one asks [isNetworkUp] and adds [INetworkListener]s.
 */
object NetworkStatusTracker {

    fun interface OnNetworkConnectionStatusChangeListener {
        fun onNetworkConnectionStatusChanged(connectionStatus: Int)
    }

    val logTag = "NetworkStatusTracker"

    @Volatile
    private var mLogLevel = Log.INFO

    val logLevel: Int
        get() = mLogLevel

    @JvmStatic
    fun setLogLevel(logLevel: Int) {
        mLogLevel = logLevel
    }

    @Volatile
    private var mContext: Context? = null

    /**
     * Available once any call of this tracker has been given a context.
     */
    val connectivityManager: ConnectivityManager
        get() = (mContext ?: throw IllegalStateException("NetworkStatusTracker has no context yet"))
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val mManager: NetworkManager by lazy { NetworkManager21() }

    // strong listeners, weakly held listeners and the old generation's listeners
    private val mListeners = ArrayList<OnNetworkConnectionStatusChangeListener>()
    private val mWeakListeners = ArrayList<WeakReference<OnNetworkConnectionStatusChangeListener>>()
    private val mNetworkListeners = ArrayList<INetworkListener>()

    private var mLastStatus = 0

    private fun attach(context: Context?) {
        if (context != null) {
            mContext = context.applicationContext ?: context
        }
    }

    /**
     * Returns 1 if a network is connected, otherwise 2. Without any context yet there is no way to
     * know, and a connection is assumed.
     */
    @JvmStatic
    fun connectionStatus(context: Context?): Int {
        attach(context)
        if (mContext == null) return 1
        return synchronized(this) { mManager.connectionStatus() }
    }

    @JvmStatic
    fun isNetworkUp(context: Context?): Boolean = connectionStatus(context) == 1

    /**
     * [strong] false holds the listener only weakly, so a listener dropped without unregistering
     * does not stay alive here. Unregister with the same value.
     */
    @JvmStatic
    @JvmOverloads
    fun registerOnNetworkChangeListener(context: Context, listener: OnNetworkConnectionStatusChangeListener, strong: Boolean = true) {
        attach(context)
        synchronized(this) {
            if (strong) {
                if (!mListeners.contains(listener)) mListeners.add(listener)
            } else if (mWeakListeners.none { it.get() === listener }) {
                mWeakListeners.add(WeakReference(listener))
            }
            updateRegistration()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun unregisterOnNetworkChangeListener(listener: OnNetworkConnectionStatusChangeListener, strong: Boolean = true) {
        synchronized(this) {
            if (strong) {
                mListeners.remove(listener)
            } else {
                mWeakListeners.removeAll { it.get().let { l -> l == null || l === listener } }
            }
            updateRegistration()
        }
    }

    @JvmStatic
    fun addListener(context: Context?, listener: INetworkListener) {
        attach(context)
        synchronized(this) {
            if (!mNetworkListeners.contains(listener)) mNetworkListeners.add(listener)
            updateRegistration()
        }
    }

    @JvmStatic
    fun removeListener(context: Context?, listener: INetworkListener) {
        synchronized(this) {
            mNetworkListeners.remove(listener)
            updateRegistration()
        }
    }

    // Registers the system callback for the first listener and drops it after the last one.
    private fun updateRegistration() {
        mWeakListeners.removeAll { it.get() == null }
        val context = mContext ?: return
        val wanted = mListeners.isNotEmpty() || mWeakListeners.isNotEmpty() || mNetworkListeners.isNotEmpty()
        if (wanted && !mManager.registered) {
            mManager.register(context)
            mLastStatus = mManager.connectionStatus()
            log(Log.DEBUG, "listening, status $mLastStatus")
        } else if (!wanted && mManager.registered) {
            mManager.unregister()
            log(Log.DEBUG, "not listening any more")
        }
    }

    /**
     * Called on the main thread by the network manager after its view of the networks changed.
     */
    internal fun onNetworkChanged() {
        val status: Int
        val listeners: List<OnNetworkConnectionStatusChangeListener>
        val networkListeners: List<INetworkListener>
        synchronized(this) {
            if (!mManager.registered) return
            status = mManager.connectionStatus()
            if (status == mLastStatus) return
            mLastStatus = status
            listeners = mListeners + mWeakListeners.mapNotNull { it.get() }
            networkListeners = ArrayList(mNetworkListeners)
        }
        log(Log.INFO, "connection status $status")
        for (listener in listeners) {
            listener.onNetworkConnectionStatusChanged(status)
        }
        for (listener in networkListeners) {
            if (status == 1) listener.onNetworkUp() else listener.onNetworkDown()
        }
    }

    private fun log(level: Int, msg: String) {
        if (logLevel <= level || Log.isLoggable(logTag, level)) {
            Log.println(level, logTag, msg)
        }
    }
}
