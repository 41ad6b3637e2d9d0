package de.evlator.gong.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;

import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.teleepg.base.R;
import de.evlator.util.Log;

/**
 * Receives an alarm whose "items" extra holds serialized watch items and posts one reminder
 * notification for each item that could be read.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String REMEMBER_NOTIFICATION_CHANNEL = "tele_remembrance";

    /**
     * This counter is static and starts at the current time in seconds in each process, so a new
     * process does not reuse the ids of an earlier one. It advances only after a successful
     * notify, so every reminder gets its own id and does not replace an earlier one.
     */
    private static int NOTIFICATION_ID = (int) (System.currentTimeMillis() / 1000L);

    /**
     * Erzeugt einen Uri für die BroadcastNG-Detailseite gemäß den übergebenen Parametern.
     * @param aContext der Context
     * @param aId ID des Eintrags
     * @return die URI für die Detailseite
     */
    public static Uri createDetailUri(Context aContext, long aId) {
        String aHost = aContext.getPackageName();
        // The URI has the scheme set to the package name, authority "alarm" and the id as path.
        // For example, id 42 gives "<package>://alarm/42". The data takes part in Intent equality
        // but extras do not. Without a distinct path, the PendingIntents of different items would
        // be matched and merged, because they share request code -1.
        return new Uri.Builder().scheme(aHost).authority("alarm").path(Long.toString(aId)).build();
    }

    /**
     * Erzeugt einen Intent für die BroadcastNG-Detailseite gemäß den übergebenen Parametern.
     * @param aContext der Context
     * @param aItem der Merkzettel-Eintrag, der angezeigt werden soll
     * @return der Intent
     */
    public static Intent createDetailIntent(Context aContext, WatchItemNG aItem) {
        final String aPackageName = aContext.getPackageName();
        // The action differs between tablet and phone, for example
        // "<package>.phone.action.ALARM_BROADCAST".
        final String aC = AbstractApplication.isTabletApp(aContext) ? ".tablet" : ".phone";
        final Intent aIntent = new Intent(aPackageName + aC + ".action.ALARM_BROADCAST");
        if (aItem != null) {
            aIntent.setData(createDetailUri(aContext, aItem.getId())).putExtra("alarmBroadcastId", aItem.getId()).putExtra("alarmBroadcastTime", aItem.getStartTime());
        } else {
            // Without an item the data has no path, and no id or time extras are added.
            aIntent.setData(new Uri.Builder().scheme(aPackageName).authority("alarm").build());
        }
        // With SINGLE_TOP, an instance that is already on top receives the intent in onNewIntent
        // instead of being stacked again. setPackage limits resolution to this app.
        return aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("_startedByAlarm", true).setPackage(aContext.getPackageName());
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        Log.d(this, ".onReceive(...) got called");

        try {
            // Hole die items
            final String[] aItemStrings = aIntent.getStringArrayExtra("items");
            // This return still passes through the finally block, so watch items are recomputed
            // even when there are no items.
            if (aItemStrings == null || aItemStrings.length == 0) {
                Log.e(this, ".onReceive(...) no items seen");
                return;
            }
            
            // Eingehende Werte ermitteln
            final WatchItemNG[] aItems = new WatchItemNG[aItemStrings.length];
            // Null strings stay null in aItems, and the loops below skip them.
            for (int i = 0; i < aItems.length; i++) {
                if (aItemStrings[i] != null) {
                    aItems[i] = WatchItemNG.fromJSONArrayNoThrow(aItemStrings[i]);
                }
            }
            
            // Notifications bauen
            final NotificationManagerCompat aNotificationManager = NotificationManagerCompat.from(aContext);
            // The array is as long as the input. Entries stay 0 for items that were skipped or
            // could not be posted.
            final long[] aIds = new long[aItems.length];
            boolean aFirstRun = true;

            for (int i = 0; i < aItems.length; i++) {
                if (aItems[i] != null) {
                    // Intent
                    final Intent aDetailIntent = createDetailIntent(aContext, aItems[i]);

                    // Notification und Builder
                    final NotificationCompat.Builder aNotificationBuilder = new NotificationCompat.Builder(aContext, REMEMBER_NOTIFICATION_CHANNEL)
                        .setSmallIcon(R.drawable.ic_gcm)
                        .setTicker("Programm-Erinnerung")
                        .setOnlyAlertOnce(true)
                        .setColor(ResourcesCompat.getColor(aContext.getResources(), R.color.tele_red_01, null))
                        .setContentIntent(PendingIntent.getActivity(aContext, -1, aDetailIntent, 0))
                        .setContentTitle(aItems[i].getName())
                        .setContentText(BroadcastNG.getNormalizedTimeString(aItems[i].getStartTime()) + " Uhr - " + aItems[i].getChannelName())
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setAutoCancel(true)
                        .setDefaults(0)
                        ;

                    // Only the first non-null item may alert with default sound, vibration or
                    // lights. Later items keep setDefaults(0), so a batch alerts at most once. The
                    // flag is cleared even when every attempt for that item fails.
                    if (aFirstRun) {
                        // Beim ersten Ausliefern wird es vor Android O mit allen Defaults probiert
                        int aDelivery = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0 : NotificationCompat.DEFAULT_ALL;

                        // Loop für eventuelle Downgrades der Auslieferung
                        int aCount = 1;
                        // Each failure removes one default, in the order lights, vibrate, sound,
                        // and then retries. When there is nothing left to remove, or the defaults
                        // already were 0, the loop ends. In that case the item is not posted and
                        // its id stays 0.
                        while (aCount > 0) {
                            // Message senden
                            try {
                                aNotificationManager.notify(NOTIFICATION_ID, aNotificationBuilder.setDefaults(aDelivery).build());
                                // The id is recorded only after notify returned without an
                                // exception.
                                aIds[i] = aItems[i].getId();
                                NOTIFICATION_ID++;
                                break;
                            } catch (Throwable tt)  {
                                Log.e(this, tt);
                                if (aDelivery == 0)  {
                                    // Im Builder den Style auf null zurücksetzen und aufgeben
                                    aNotificationBuilder.setStyle(null);
                                    aCount--;
                                } else if ((aDelivery & NotificationCompat.DEFAULT_LIGHTS) != 0) {
                                    aDelivery &= ~NotificationCompat.DEFAULT_LIGHTS;
                                } else if ((aDelivery & NotificationCompat.DEFAULT_VIBRATE) != 0) {
                                    aDelivery &= ~NotificationCompat.DEFAULT_VIBRATE;
                                } else if ((aDelivery & NotificationCompat.DEFAULT_SOUND) != 0) {
                                    aDelivery &= ~NotificationCompat.DEFAULT_SOUND;
                                } else {
                                    // Nichts mehr abzuschalten
                                    aCount--;
                                }
                            }
                        }
                        aFirstRun = false;
                    } else {
                        // Ansonsten wird es ohne Flags probiert
                        int aCount = 1;
                        // aCount starts at 1, so the body runs once. A failure is logged and the
                        // item is skipped without a retry.
                        while (--aCount >= 0) {
                            // Message senden
                            try {
                                aNotificationManager.notify(NOTIFICATION_ID, aNotificationBuilder.build());
                                aIds[i] = aItems[i].getId();
                                NOTIFICATION_ID++;
                                break;
                            } catch (Throwable tt) {
                                // Fehler ausgeben, in den Builder den Style auf null zurücksetzen
                                Log.e(this, tt);
                                aNotificationBuilder.setStyle(null);
                            }
                        }
                    }
                }
            }

            // This logs the number of incoming items, not the number of notifications posted.
            Log.e(this, ".onReceive(...) - " + aIds.length);
            // The array can contain 0 entries for items that were skipped or failed.
            WatchItemManager.clearAlertRememberType(aContext, aIds);
        } catch (Throwable tt) {
            Log.e(this, tt);
        } finally {
            // Einträge neu berechnen
            WatchItemManager.refreshWatchItems(aContext);
        }
    }

    /**
     * Creates the reminder channel on API 26 and later. On those versions, notifications for
     * REMEMBER_NOTIFICATION_CHANNEL are shown only once the channel exists.
     */
    public static void prepareNotificationChannels(@NonNull final Context aContext, final int aLightColor) {
        // Notification Channels gibt es erst ab Android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        try {
            // Notification Channel zusammen bauen
            final NotificationManager aNotificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (aNotificationManager == null) {
                return;
            }

            // Channel
            final NotificationChannel aNotificationChannel = new NotificationChannel(
                AlarmReceiver.REMEMBER_NOTIFICATION_CHANNEL,
                "Erinnerungen",
                NotificationManager.IMPORTANCE_HIGH
            );

            // Licht nur bei Farbe mit Alpha-Anteil erzwingen
            if ((0xFF000000 & aLightColor) != 0) {
                // For example, 0xFFFF0000 turns on a red light, while 0x00FF0000 has no alpha and
                // leaves the lights off.
                aNotificationChannel.enableLights(true);
                aNotificationChannel.setLightColor(aLightColor);
            }

            // Vibrate kann man erzwingen
            aNotificationChannel.enableVibration(true);
            aNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // If the channel already exists, the system keeps its existing light and vibration
            // settings. The values set here therefore apply only when the channel is first
            // created.
            aNotificationManager.createNotificationChannel(aNotificationChannel);

        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }

}
