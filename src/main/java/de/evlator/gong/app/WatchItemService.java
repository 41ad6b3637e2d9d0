package de.evlator.gong.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.evlator.gong.model.session.WatchItemManager;

/**
 * Runs (below Android O) while a watch item alarm is registered. The alarm is set for a time of
 * the remote zone, so a change of the device clock or time zone, which only a registered receiver
 * hears, makes the watch items and their alarm be computed again.
 */
public class WatchItemService extends Service {

	private final BroadcastReceiver aTimeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			WatchItemManager.refreshWatchItems(context);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(aTimeChangeReceiver, filter);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// stopped by WatchItemManager once no alarm is left
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(aTimeChangeReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
