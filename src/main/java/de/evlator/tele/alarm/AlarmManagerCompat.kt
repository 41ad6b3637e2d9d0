/*
 * Schedules and cancels alarms through the system AlarmManager behind IAlarmManagerCompat. Both
 * factory methods build the Marshmallow variant. With useAlarmClock it sets an alarm clock
 * carrying the detail intent; otherwise it sets an exact alarm that may fire while idle. The base
 * class looks up the AlarmManager once, and every call does nothing if that lookup gave null. The
 * three-argument set forwards to the four-argument one with a null detail intent, so the variants
 * override only the four-argument form.
 */
package de.evlator.tele.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

class AlarmManagerCompat {

    companion object {
        @JvmStatic
        internal fun newInstance(context: Context): IAlarmManagerCompat {
            // Defaults useAlarmClock to false, so the alarm goes through setExactAndAllowWhileIdle
            // with the caller's type.
            return newInstance(context, false)
        }

        @JvmStatic
        internal fun newInstance(context: Context, useAlarmClock: Boolean): IAlarmManagerCompat {
            return AlarmManagerCompatMarshmallow(context, useAlarmClock)
        }
    }

    private open class AlarmManagerCompatBase constructor(context: Context) : IAlarmManagerCompat {
        /**
         * The safe cast yields null if the service is not an AlarmManager, and then set and cancel
         * become no-ops.
         */
        protected var alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        override fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent) {
            set(type, triggerAtMillis, alertOperation, null)
        }

        override fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent, detailOperation: PendingIntent?) {
            // The base form ignores detailOperation and uses plain set, which the platform may
            // deliver inexactly.
            alarmManager?.let { it.set(type, triggerAtMillis, alertOperation) }
        }

        override fun cancel(operation: PendingIntent) {
            alarmManager?.let { it.cancel(operation) }
        }
    }

    private class AlarmManagerCompatKitKat constructor(context: Context) : AlarmManagerCompatBase(context) {
        override fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent, detailOperation: PendingIntent?) {
            alarmManager?.let { it.setExact(type, triggerAtMillis, alertOperation) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private class AlarmManagerCompatLollipop constructor(context: Context, val useAlarmClock: Boolean) : AlarmManagerCompatBase(context) {
        override fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent, detailOperation: PendingIntent?) {
            alarmManager?.let { alarmManager ->
                if (useAlarmClock) {
                    alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, detailOperation), alertOperation)
                } else {
                    alarmManager.setExact(type, triggerAtMillis, alertOperation)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private class AlarmManagerCompatMarshmallow constructor(context: Context, val useAlarmClock: Boolean) : AlarmManagerCompatBase(context) {
        override fun set(type: Int, triggerAtMillis: Long, alertOperation: PendingIntent, detailOperation: PendingIntent?) {
            alarmManager?.let { alarmManager ->
                if (useAlarmClock) {
                    // In alarm-clock mode the type argument is ignored, and triggerAtMillis is
                    // taken as wall-clock time. detailOperation may be null.
                    alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, detailOperation), alertOperation)
                } else {
                    // Fires at the exact time even when the device is in idle mode.
                    alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, alertOperation)
                }
            }
        }
    }
}
