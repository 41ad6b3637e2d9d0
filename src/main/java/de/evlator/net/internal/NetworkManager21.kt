/*
 * Tracks which network is current, using a ConnectivityManager callback while callbacks are
 * registered and direct ConnectivityManager queries otherwise. registerNetworkCallbacks registers
 * mNetworkCallback and seeds mNetwork. unregisterNetworkCallbacks removes the callback and clears
 * mNetwork. The registered flag selects which source activeNetwork and activeNetworkInfo read.
 * When polling, the active NetworkInfo is matched against every known network with guessEquals to
 * recover a Network object. connectionStatus reduces this to 1 when a network is known and 2 when
 * none is.
 */
package de.evlator.net.internal

import android.content.Context
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.evlator.net.NetworkStatusTracker

class NetworkManager21() : NetworkManager() {
    init {
        // The handler is bound to the main looper, so messages handled by HandlerCallback run on
        // the main thread.
        @Suppress("LeakingThis")
        mHandler = Handler(Looper.getMainLooper(), HandlerCallback(this@NetworkManager21))
    }

    private val mNetworkCallback = HandlerNetworkCallback()

    override fun registerNetworkCallbacks(context: Context) {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.println(Log.DEBUG, NetworkStatusTracker.logTag, "[v21] registering network callback")
        }

        // No capabilities or transports are added here, so the request is only as narrow as the
        // builder's defaults.
        val request = NetworkRequest.Builder().build()
        NetworkStatusTracker.connectivityManager.registerNetworkCallback(request, mNetworkCallback)

        // Seeds mNetwork so activeNetworkInfo has a value before the first callback arrives.
        mNetwork = activeNetwork
    }

    override fun unregisterNetworkCallbacks() {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.println(Log.DEBUG, NetworkStatusTracker.logTag, "[v21] unregistering network callback")
        }

        NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)

        mNetwork = null
    }

    override val activeNetworkInfo: NetworkInfo?
        get() = if (!registered) NetworkStatusTracker.connectivityManager.activeNetworkInfo else {
            mNetwork?.let {
                NetworkStatusTracker.connectivityManager.getNetworkInfo(it)
            }
        }

    override val activeNetwork: Network?
        get() {
            if (registered)
                return mNetwork

            val connectivityManager = NetworkStatusTracker.connectivityManager
            // Without active info there is nothing to match against, so no network is returned.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return null
            @Suppress("DEPRECATION")
            for (network in connectivityManager.allNetworks) {
                if (activeNetworkInfo.guessEquals(connectivityManager.getNetworkInfo(network)))
                    return network
            }
            return null
        }

    override fun connectionStatus(): Int {
        // For example, being registered with mNetwork null gives 2, while a matched network gives
        // 1.
        return if (activeNetwork == null) 2 else 1
    }

    private companion object {

        // compares the fields that identify a network
        private fun NetworkInfo.guessEquals(o: NetworkInfo?): Boolean {
            // A missing NetworkInfo never matches.
            if (o == null)
                return false

            // The same instance counts as equal without checking fields. Otherwise a difference in
            // any one field, for example only extraInfo, gives false.
            if (o !== this) {
                if (type != o.type) return false
                if (subtype != o.subtype) return false
                if (typeName != o.typeName) return false
                if (subtypeName != o.subtypeName) return false
                if (isRoaming != o.isRoaming) return false
                if (extraInfo != o.extraInfo) return false
            }

            return true
        }

    }
}
