/*
 * Picks an alarm-scheduling call that suits the running platform level and hides it behind one
 * interface with set and cancel. newInstance tests SDK_INT from newest to oldest, so the first
 * match wins: M and up uses setExactAndAllowWhileIdle or an alarm clock, Lollipop uses setExact or
 * an alarm clock, KitKat uses setExact, and earlier levels use plain set. Every variant extends
 * the base class, which looks up the system AlarmManager once in its constructor and shares it
 * through a package-visible field. Each set and cancel call does nothing when that lookup gave no
 * AlarmManager.
 */
package de.evlator.app;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

/**
 * The type Alarm manager compat.
 */
public class AlarmManagerCompat
{

    /**
     * Private, so the class is only a holder for the static factories and the nested types.
     */
    private AlarmManagerCompat()
    {
    }

    /**
     * Creates a new instance, calls {@link #newInstance(Context, boolean)} with {@code useAlarmClockIfPossible} set to {@code false}.
     *
     * @param context the context
     * @return the new instance
     */
    @SuppressWarnings("SameReturnValue")
    public static IAlarmManagerCompat newInstance(final Context context)
    {
        // With false, Lollipop and later schedule exact alarms rather than alarm-clock alarms.
        return newInstance(context, false);
    }

    /**
     * Creates a new instance.
     * From {@link Build.VERSION_CODES#LOLLIPOP} on, if {@code useAlarmClockIfPossible} is {@code true} the alarm is
     * set as {@code Alarm-Clock} alarm, otherwise as {@code exact} alarm
     * ({@link AlarmManager#setExactAndAllowWhileIdle(int, long, PendingIntent)} from {@link Build.VERSION_CODES#M} on).
     * On {@link Build.VERSION_CODES#KITKAT} the alarm is set with
     * {@link AlarmManager#setExact(int, long, PendingIntent)}, while on older versions
     * {@link AlarmManager#set(int, long, PendingIntent)} is used.
     *
     * @param context                the context
     * @param useAlarmClockIfPossible the use alarm clock if possible flag
     * @return the new instance
     */
    @NonNull
    public static IAlarmManagerCompat newInstance(final Context context, final boolean useAlarmClockIfPossible)
    {
        // Order matters: SDK 23 satisfies both the M and Lollipop tests and returns here, while
        // SDK 21 fails this test and falls through to the Lollipop branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return new AlarmManagerCompatMarshmallow(context, useAlarmClockIfPossible);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return new AlarmManagerCompatLollipop(context, useAlarmClockIfPossible);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // The KitKat variant takes no flag, so useAlarmClockIfPossible has no effect on this
            // level.
            return new AlarmManagerCompatKitKat(context);
        }
        // Below KitKat the flag is ignored as well, and alarms use the plain, non-exact set call.
        return new AlarmManagerCompatBase(context);
    }

    /**
     * Interface for an AlarmManager
     */
    public interface IAlarmManagerCompat
    {
        void set(int type, long triggerAtMillis, PendingIntent operation);

        /**
         * showIntent is used only by the alarm-clock path on Lollipop and later, where it becomes
         * the AlarmClockInfo show intent; the other paths ignore it.
         */
        void set(int type, long triggerAtMillis, PendingIntent operation, PendingIntent showIntent);

        /**
         * No variant overrides cancel, so all of them share the base implementation.
         */
        void cancel(PendingIntent operation);
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private static class AlarmManagerCompatKitKat extends AlarmManagerCompatBase
    {

        private AlarmManagerCompatKitKat(final Context context)
        {
            super(context);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void set(final int type, final long triggerAtMillis, final PendingIntent operation, @Nullable final PendingIntent showIntent)
        {
            if (alarmManager != null)
            {
                // The type is passed through and showIntent is dropped.
                alarmManager.setExact(type, triggerAtMillis, operation);
            }
        }

    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private static class AlarmManagerCompatLollipop extends AlarmManagerCompatBase
    {

        private final boolean aUseAlarmClockIfPossible;

        private AlarmManagerCompatLollipop(final Context context, final boolean useAlarmClockIfPossible)
        {
            super(context);
            aUseAlarmClockIfPossible = useAlarmClockIfPossible;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void set(final int type, final long triggerAtMillis, final PendingIntent operation, @Nullable final PendingIntent showIntent)
        {
            if (alarmManager != null)
            {
                if (aUseAlarmClockIfPossible)
                {
                    // On this path the type argument is unused, because setAlarmClock reads
                    // triggerAtMillis as wall-clock time.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
                }
                else
                {
                    alarmManager.setExact(type, triggerAtMillis, operation);
                }
            }
        }

    }

    @RequiresApi(Build.VERSION_CODES.M)
    private static class AlarmManagerCompatMarshmallow extends AlarmManagerCompatBase
    {

        private final boolean aUseAlarmClockIfPossible;

        private AlarmManagerCompatMarshmallow(final Context context, final boolean useAlarmClockIfPossible)
        {
            super(context);
            aUseAlarmClockIfPossible = useAlarmClockIfPossible;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void set(final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent)
        {
            if (alarmManager != null)
            {
                if (aUseAlarmClockIfPossible)
                {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
                }
                else
                {
                    // Unlike setExact, this call may also fire while the device is idle in Doze
                    // mode.
                    alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
                }
            }
        }

    }

    private static class AlarmManagerCompatBase implements IAlarmManagerCompat
    {

        /**
         * Stays null when the service lookup returns anything other than an AlarmManager, and
         * every call checks it before use.
         */
        AlarmManager alarmManager;

        private AlarmManagerCompatBase(final Context context)
        {
            Object object = context.getSystemService(Context.ALARM_SERVICE);
            // The instanceof test also covers a null result from getSystemService.
            if (object instanceof AlarmManager)
            {
                alarmManager = (AlarmManager) object;
            }
        }

        /**
         * Forwards with a null show intent through virtual dispatch, so a subclass's four-argument
         * override handles the three-argument call too.
         */
        @Override
        public void set(final int type, final long triggerAtMillis, final PendingIntent operation)
        {
            set(type, triggerAtMillis, operation, null);
        }

        @Override
        public void set(@SuppressWarnings("UnusedParameters") final int type, final long triggerAtMillis, final PendingIntent operation, @Nullable final PendingIntent showIntent)
        {
            if (alarmManager != null)
            {
                alarmManager.set(type, triggerAtMillis, operation);
            }
        }

        @Override
        public void cancel(final PendingIntent operation)
        {
            if (alarmManager != null)
            {
                alarmManager.cancel(operation);
            }
        }

    }

}
