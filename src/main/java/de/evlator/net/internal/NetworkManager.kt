package de.evlator.net.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Handler

/**
 * Knows the active network. While registered, the system's network callback keeps [mNetwork] up
 * to date through [mHandler]; otherwise the system is asked on every call.
 */
abstract class NetworkManager {

    protected lateinit var mHandler: Handler

    internal var mNetwork: Network? = null

    // networks reported available by the callback, latest last
    internal val availableNetworks = LinkedHashSet<Network>()

    @Volatile
    var registered = false
        private set

    protected abstract fun registerNetworkCallbacks(context: Context)

    protected abstract fun unregisterNetworkCallbacks()

    abstract val activeNetworkInfo: NetworkInfo?

    abstract val activeNetwork: Network?

    /**
     * 1 while a network is connected, 2 otherwise.
     */
    abstract fun connectionStatus(): Int

    fun register(context: Context) {
        if (!registered) {
            availableNetworks.clear()
            registerNetworkCallbacks(context)
            registered = true
        }
    }

    fun unregister() {
        if (registered) {
            unregisterNetworkCallbacks()
            registered = false
            availableNetworks.clear()
        }
    }

    /**
     * Passes the system's callbacks, which arrive on a binder thread, to [mHandler].
     */
    inner class HandlerNetworkCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            mHandler.obtainMessage(HandlerCallback.MSG_AVAILABLE, network).sendToTarget()
        }

        override fun onLost(network: Network) {
            mHandler.obtainMessage(HandlerCallback.MSG_LOST, network).sendToTarget()
        }
    }
}
