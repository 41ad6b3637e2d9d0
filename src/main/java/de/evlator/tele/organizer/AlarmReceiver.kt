package de.evlator.tele.organizer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.evlator.httpx.HttpClient

/**
 * Ein Broadcast Receiver, der einen [Intent][android.content.Intent] mit dem Zeitpunkt, zu dem die
 * Benachrichtigungen gezeigt werden sollen, im [Extra][android.content.Intent.getExtras] "time" erwartet
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        WatchItemManager.logMe("AlarmReceiver on receive")
        if (context != null && intent != null) {
            // der spaetere Zeitpunkt von Extra und Serverzeit
            val time = Math.max(intent.getIntExtra("time", 0), HttpClient.getServerTimeInt())
            // A missing "time" extra reads as 0, so this only returns when the server time is not
            // positive either.
            if (time <= 0) {
                WatchItemManager.logMe("AlarmReceiver on receive, time = $time")
                return
            }
            // The later of the extra and the server time is used, so a stale extra cannot move the
            // reference time backwards.
            WatchItemManager.showNotifications(context, time)
        } else {
            WatchItemManager.logMe("AlarmReceiver on receive, context = $context, intent = $intent")
        }
    }
}
