/*
 * On a boot-completed broadcast, asks WatchItemManager to refresh with the flag set to true; any
 * other action reaching this receiver is only logged as an error.
 */
package de.evlator.tele.organizer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.evlator.tele.util.Log

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, ignoreCase = true)) {
            WatchItemManager.refresh(context, true)
        } else {
            Log.e(TAG, "onReceive with action = " + intent.action)
        }
    }

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }
}
