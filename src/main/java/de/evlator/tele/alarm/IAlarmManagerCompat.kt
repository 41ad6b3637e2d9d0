/*
 * Contract for setting alarms by PendingIntent, with an optional detail intent, and for cancelling
 * them.
 */
package de.evlator.tele.alarm

import android.app.PendingIntent

interface IAlarmManagerCompat {

    fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent)

    fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent, detailOperation: PendingIntent?)

    fun cancel(operation: PendingIntent)

}
