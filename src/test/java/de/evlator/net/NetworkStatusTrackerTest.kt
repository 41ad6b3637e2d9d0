/*
 * Takes NetworkStatusTracker through a lost and a regained network using Robolectric's
 * ConnectivityManager shadow. Both a status listener and an up/down INetworkListener are
 * registered, and both must hear each change. connectionStatus gives 1 with the shadow's default
 * active network and 2 once it is lost. Removing both listeners must take the single system
 * callback away again.
 */
package de.evlator.net

import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkStatusTrackerTest {

    @Test
    fun listenersOfBothGenerationsHearNetworkDownAndUp() {
        val context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        // The network and its info are kept so the loss can be reported on the real object and the
        // info put back afterwards.
        val network = cm.activeNetwork!!
        val networkInfo = cm.activeNetworkInfo
        assertEquals(1, NetworkStatusTracker.connectionStatus(context))

        val statuses = mutableListOf<Int>()
        val events = mutableListOf<String>()
        val listener = NetworkStatusTracker.OnNetworkConnectionStatusChangeListener { statuses += it }
        val oldListener = object : INetworkListener {
            override fun onNetworkUp() { events += "up" }
            override fun onNetworkDown() { events += "down" }
        }
        NetworkStatusTracker.registerOnNetworkChangeListener(context, listener)
        NetworkStatusTracker.addListener(context, oldListener)
        // single() fails unless both listener kinds share one registered system callback.
        val callback = shadow.networkCallbacks.single()

        // The info is cleared before onLost, so connectionStatus sees no active network after the
        // loss.
        shadow.setActiveNetworkInfo(null)
        callback.onLost(network)
        // Listener notifications are delivered through the main looper and arrive only when it
        // idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, NetworkStatusTracker.connectionStatus(context))
        assertTrue(!NetworkStatusTracker.isNetworkUp(context))

        callback.onAvailable(network)
        shadowOf(Looper.getMainLooper()).idle()
        shadow.setActiveNetworkInfo(networkInfo)
        // The 1 was recorded while the shadow still had no active network info, because the info
        // is put back only after the looper ran.
        assertEquals(listOf(2, 1), statuses)
        assertEquals(listOf("down", "up"), events)

        NetworkStatusTracker.unregisterOnNetworkChangeListener(listener)
        NetworkStatusTracker.removeListener(context, oldListener)
        // The callback is gone only after both listeners are removed.
        assertTrue(shadow.networkCallbacks.isEmpty())
    }
}
