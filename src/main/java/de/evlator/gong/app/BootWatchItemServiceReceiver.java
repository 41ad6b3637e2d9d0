/*
 * Broadcast receiver that asks WatchItemManager to recompute the watch-list entries for any intent
 * it receives, without looking at the intent's action or extras.
 */
package de.evlator.gong.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evlator.gong.model.session.WatchItemManager;

/**
 * Lässt beim Empfang die Merkzettel-Einträge neu berechnen.
 */
public class BootWatchItemServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        WatchItemManager.refreshWatchItems(aContext);
    }

}
