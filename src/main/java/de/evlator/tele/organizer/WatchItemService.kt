package de.evlator.tele.organizer

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * Runs (below Android O) while a watch item alarm is pending. The alarm is set for a time of the
 * remote zone, so a change of the device clock or time zone, which only a registered receiver
 * hears, makes the watch items and their alarm be computed again. WatchItemManager.refresh starts
 * and stops it.
 */
class WatchItemService : Service() {

    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            WatchItemManager.refresh(context, false)
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(timeChangeReceiver, IntentFilter(Intent.ACTION_TIME_CHANGED).apply {
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        })
    }

    // Stopped by WatchItemManager.refresh once no alarm is left.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(timeChangeReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
