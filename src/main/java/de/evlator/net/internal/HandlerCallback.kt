/*
 * Keeps the manager's set of available networks and its current network in step with the system's
 * reports. Only available and lost messages that carry a Network change anything, and only while
 * the manager is registered; only those calls then reach the tracker.
 */
package de.evlator.net.internal

import android.net.Network
import android.os.Handler
import android.os.Message

import de.evlator.net.NetworkStatusTracker

/**
 * Applies the network callbacks posted by [NetworkManager.HandlerNetworkCallback] to the
 * manager on the handler's thread and lets the tracker tell its listeners.
 */
class HandlerCallback(private val manager: NetworkManager) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        val network = msg.obj as? Network ?: return false
        when (msg.what) {
            MSG_AVAILABLE -> {
                // Messages still queued after unregister are swallowed, so the cleared set is not
                // refilled.
                if (!manager.registered) return true
                // Removing before adding moves a network reported again to the end, keeping latest
                // last.
                manager.availableNetworks.remove(network)
                manager.availableNetworks.add(network)
                manager.mNetwork = network
            }
            MSG_LOST -> {
                if (!manager.registered) return true
                manager.availableNetworks.remove(network)
                if (manager.mNetwork == network) {
                    // Losing the current network falls back to the latest remaining one, or null
                    // when none is left.
                    manager.mNetwork = manager.availableNetworks.lastOrNull()
                }
            }
            else -> return false
        }
        NetworkStatusTracker.onNetworkChanged()
        return true
    }

    companion object {
        const val MSG_AVAILABLE = 1
        const val MSG_LOST = 2
    }
}
