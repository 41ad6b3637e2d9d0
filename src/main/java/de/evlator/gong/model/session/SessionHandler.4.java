package de.evlator.gong.model.session;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.net.http.HttpClient;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import java.util.Calendar;

/**
 * Network requests run from messages on aBackgroundHandler. Their results travel back as messages
 * to aForegroundHandler, where listeners are called. Each request object carries its in fields to
 * the background and its out fields back.
 */
public class SessionHandler {

	private static class RegisterData {

		String inUsername;

		String inPassword;

		String inEmail;

		RegisterListener inListener;

		String outMessage;

	}

	private static class WatchItemData {

		WatchItemListener inListener;

		long inBroadcastId;

		RememberType inRememberType;

		BroadcastNG outBroadcast;

		WatchItemNG[] outItems;

		String outMessage;

	}

	public static interface WatchItemListener {

		void onWatchItemSuccess(String message, ModificationResult result);

		void onWatchItemFailure(String message, ModificationResult result);

	}

	private static class PreselectionData {

		PreselectionListener inListener;

		ChannelGroup[] outChannelGroups;

		String outMessage;

	}

	private static class RedeemCouponData {

		RedeemCouponListener inListener;

		String inCoupon;

		int outDays;

		String outMessage;

	}

	public static interface RedeemCouponListener {

		void onRedeemCouponSuccess(String message);

		void onRedeemCouponFailure(String message);

	}

	public static interface PreselectionListener {

		void onPreselectionSuccess(String message);

		void onPreselectionFailure(String message);

	}

	/**
	 * This listener turns the outcome of a queued details load into message 24 (broadcast found)
	 * or 25 (failed or empty) on the given handler. Start and update events are ignored.
	 */
	private static class WatchItemBroadcastDataNGListener implements IBroadcastDataNGListener {

		private Handler aHandler;

		private WatchItemData aData;

		WatchItemBroadcastDataNGListener(Handler handler, WatchItemData data) {
			aHandler = handler;
			aData = data;
		}

		@Override
		public void onBroadcastDataStart(BroadcastDataNG data) {
		}

		@Override
		public void onBroadcastDataUpdate(BroadcastDataNG data) {
		}

		@Override
		public void onBroadcastDataFailed(BroadcastDataNG data, String message) {
			Message.obtain(aHandler, 25, aData).sendToTarget();
		}

		@Override
		public void onBroadcastDataDone(BroadcastDataNG data) {
			if (data.broadcast != null) {
				aData.outBroadcast = data.broadcast;
				Message.obtain(aHandler, 24, aData).sendToTarget();
			} else {
				Message.obtain(aHandler, 25, aData).sendToTarget();
			}
		}

	}

	private Context aContext;

	private Handler aForegroundHandler;

	private Handler aBackgroundHandler;

	private AbstractSession aSession;

	private final String aUrlRegister;

	private final String aUrlWatchItem;

	private final String aUrlPreselection;

	private final String aUrlRedeemCoupon;

	private final String aUrlSubscription;

	private void handleRegister(Message message) {
		Log.d(this, ".handleRegister(...)");
		RegisterData data = (RegisterData) message.obj;
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			HttpClient.execute(aContext, aUrlRegister, toDataMap("username", data.inUsername, "password",
					data.inPassword, "email", data.inEmail), task, client, 10);
			if (task.getState().isFailure() || task.isFailed()) {
				// The failure and success replies are posted only when a listener exists, because
				// handleRegisterSuccess and handleRegisterFailure call it without a null check.
				if (data.inListener != null) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, 22, data).sendToTarget();
				}
				return;
			}
			if (data.inListener != null) {
				data.outMessage = task.getMessage();
				Message.obtain(aForegroundHandler, 21, data).sendToTarget();
			}
		} finally {
			// Every acquire is paired with a release in finally, so early returns and exceptions
			// also release the client.
			HttpClient.release();
		}
	}

	private void handleRegisterSuccess(Message message) {
		Log.d(this, ".handleRegisterSuccess(...)");
		RegisterData data = (RegisterData) message.obj;
		data.inListener.onRegisterSuccess(data.outMessage);
	}

	private void handleRegisterFailure(Message message) {
		Log.d(this, ".handleRegisterFailure(...)");
		RegisterData data = (RegisterData) message.obj;
		data.inListener.onRegisterFailure(data.outMessage);
	}

	public ModificationResult watchItem(long broadcastId, RememberType rememberType, WatchItemListener listener) {
		Log.d(this, ".watchItem(...)");
		boolean hasSession = hasSession();

		// try to resolve the change locally first
		ModificationResult result;
		// Local resolution: an existing item is updated in place unless a session exists and the
		// item is being removed, which is left to the server. Removing an absent item is Nothing.
		// Adding past aWatchItemLimit is LimitReached. A null result defers to the background
		// step.
		if (aSession.getUserWatchItemById(broadcastId) != null) {
			if (rememberType.remember() || !hasSession) {
				result = WatchItemManager.setWatchItem(aSession, broadcastId, rememberType);
			} else {
				result = null;
			}
		} else if (!rememberType.remember()) {
			result = ModificationResult.Nothing;
		} else if (WatchItemManager.getWatchItemCount() >= aSession.aWatchItemLimit) {
			result = ModificationResult.LimitReached;
		} else {
			result = null;
		}
		// Without a session, cached broadcast details can settle an addition locally, but only
		// when they report done == 1 and carry a broadcast.
		if (result == null && !hasSession) {
			BroadcastDataNG broadcastData = BroadcastDataNG.obtainDetails(broadcastId, false);
			if (broadcastData.done == 1 && broadcastData.broadcast != null) {
				result = WatchItemManager.setWatchItem(aSession, broadcastData.broadcast, rememberType);
			}
		}
		// A local result is reported to the listener at once, on the caller's thread. The watch
		// items are refreshed only when something actually changed.
		if (result != null) {
			if (listener != null) {
				if (result == ModificationResult.Failure) {
					listener.onWatchItemFailure(null, result);
				} else {
					listener.onWatchItemSuccess(null, result);
				}
			}
			if (result != ModificationResult.Failure && result != ModificationResult.Nothing) {
				WatchItemManager.refreshWatchItems(aSession.aContext, aSession);
			}
			return result;
		}

		// otherwise resolve it in the background
		WatchItemData data = new WatchItemData();
		data.inListener = listener;
		data.inBroadcastId = broadcastId;
		data.inRememberType = rememberType;
		Message.obtain(aBackgroundHandler, 23, data).sendToTarget();
		// Null tells the caller that the listener will be answered later, with message codes 24 or
		// 25 on aForegroundHandler.
		return null;
	}

	private void handleWatchItem(Message message) {
		Log.d(this, ".handleWatchItem(...)");
		WatchItemData data = (WatchItemData) message.obj;
		if (hasSession()) {
			HttpClient client = HttpClient.acquire(aContext);
			try {
				SessionTaskRemember task = new SessionTaskRemember();

				// The server is told to add or remove the id according to the requested remember
				// type.
				String action = (data.inRememberType.remember() ? "add" : "remove");
				HttpClient.execute(aContext, aUrlWatchItem, toDataMap("action", action, "id", String
						.valueOf(data.inBroadcastId)), task, client, 10);

				data.outItems = task.getWatchItems();
				if (task.getState().isFailure() || task.isFailed()) {
					// Even without a listener, the reply is posted when the server sent items, so
					// the foreground step can still synchronize them.
					if ((data.outItems != null) || (data.inListener != null)) {
						data.outMessage = task.getMessage();
						Message.obtain(aForegroundHandler, 25, data).sendToTarget();
					}
				} else if ((data.outItems != null) || (data.inListener != null)) {
					Message.obtain(aForegroundHandler, 24, data).sendToTarget();
				}
			} finally {
				HttpClient.release();
			}
		} else {
			BroadcastDataNG broadcastData = BroadcastDataNG.obtainDetails(data.inBroadcastId, false);
			if (broadcastData.done == 1) {
				if (broadcastData.broadcast != null) {
					data.outBroadcast = broadcastData.broadcast;
					Message.obtain(aForegroundHandler, 24, data).sendToTarget();
				} else {
					Message.obtain(aForegroundHandler, 25, data).sendToTarget();
				}
			} else {
				// The details are not done yet, so they are queued, and the listener later posts
				// 24 or 25 to the foreground handler.
				broadcastData.addListener(new WatchItemBroadcastDataNGListener(aForegroundHandler, data));
				BroadcastFactoryNG.getInstance(aContext).enqueue(broadcastData);
			}
		}
	}

	private void handleWatchItemSuccess(Message message) {
		Log.d(this, ".handleWatchItemSuccess(...)");
		WatchItemData data = (WatchItemData) message.obj;

		// get the remember type
		RememberType rememberType = WatchItemNG.getRememberType(aContext, data.inBroadcastId);

		if (data.outItems != null) {
			synchronize(null, data.outItems, null, null, null, false);
		}

		// find out how the remote requested state looks like
		ModificationResult result;
		if (data.outBroadcast != null) {
			result = WatchItemManager.setWatchItem(aSession, data.outBroadcast, data.inRememberType);
		} else {
			// find out how the feedback from the server looks like
			result = WatchItemManager.setWatchItem(aSession, data.inBroadcastId, data.inRememberType);
			if (result == ModificationResult.Changed) {
				if (!rememberType.remember()) {
					result = ModificationResult.Added;
				}
			} else if (result == ModificationResult.Nothing) {
				// If the local set reports no change, the result is taken from the requested type:
				// remember gives Added, otherwise Removed.
				result = data.inRememberType.remember() ? ModificationResult.Added : ModificationResult.Removed;
			}
		}
		if (data.inListener != null) {
			data.inListener.onWatchItemSuccess(null, result);
		}
	}

	private void handleWatchItemFailure(Message message) {
		Log.d(this, ".handleWatchItemFailure(...)");
		WatchItemData data = (WatchItemData) message.obj;
		// The server's items are synchronized even on failure, so the local list follows what the
		// server returned.
		if (data.outItems != null) {
			synchronize(null, data.outItems, null, null, null, false);
		}
		if (data.inListener != null) {
			data.inListener.onWatchItemFailure(null, ModificationResult.Failure);
		}
	}

	public void loadPreselection(PreselectionListener listener) {
		PreselectionData data = new PreselectionData();
		data.inListener = listener;
		Message.obtain(aBackgroundHandler, 26, data).sendToTarget();
	}

	private void handleLoadPreselection(Message message) {
		PreselectionData data = (PreselectionData) message.obj;

		// load from http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskUserSettings task = new SessionTaskUserSettings();
			HttpClient.execute(aContext, aUrlPreselection, null, task, client, 10);
			if (task.getState().isFailure()) {
				// The failure reply is posted only when a listener exists, because
				// handleLoadPreselectionFailure calls it without a null check. Success is always
				// posted, because it also updates the session.
				if (data.inListener != null) {
					data.outMessage = "Ein Fehler beim Laden der Vorauswahl ist aufgetreten.";
					Message.obtain(aForegroundHandler, 28, data).sendToTarget();
				}
				return;
			}

			ChannelGroup[] channelGroups = task.getChannelGroups();
			if (channelGroups == null) {
				if (data.inListener != null) {
					data.outMessage = "Vorauswahl ist leer.";
					Message.obtain(aForegroundHandler, 28, data).sendToTarget();
				}
				return;
			}

			// retain main channels only
			short[] mainChannels = ChannelGroup.ALL_MAIN.getChannels();
			// Each group is narrowed to the channels in ChannelGroup.ALL_MAIN.
			for (ChannelGroup channelGroup : channelGroups) {
				channelGroup.retain(mainChannels);
			}
			data.outChannelGroups = channelGroups;

			Message.obtain(aForegroundHandler, 27, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	private void handleLoadPreselectionSuccess(Message message) {
		PreselectionData data = (PreselectionData) message.obj;
		ChannelGroup[] channelGroups = data.outChannelGroups;

		// notify session
		aSession.updateEditUserChannelGroups(channelGroups);

		if (data.inListener != null) {
			data.inListener.onPreselectionSuccess("Vorauswahl wurde geladen");
		}
	}

	private void handleLoadPreselectionFailure(Message message) {
		PreselectionData data = (PreselectionData) message.obj;
		data.inListener.onPreselectionFailure(data.outMessage);
	}

	public void redeemCoupon(String coupon, RedeemCouponListener listener) {
		// With coupons disabled, the listener is answered at once, on the caller's thread, and
		// nothing is posted.
		if (!aSession.aCouponSupportEnabled) {
			if (listener != null) {
				listener.onRedeemCouponFailure("Coupons sind im Moment nicht aktiviert.");
			}
			return;
		}
		RedeemCouponData data = new RedeemCouponData();
		data.inListener = listener;
		data.inCoupon = coupon;
		Message.obtain(aBackgroundHandler, 29, data).sendToTarget();
	}

	private void handleRedeemCoupon(Message message) {
		RedeemCouponData data = (RedeemCouponData) message.obj;

		// load from http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskCoupon task = new SessionTaskCoupon();
			// The coupon travels as the query parameter cnr; Uri.Builder encodes its characters.
			HttpClient.execute(aContext, Uri
					.parse(aUrlRedeemCoupon)
					.buildUpon()
					.appendQueryParameter("cnr", data.inCoupon)
					.toString(), null, task, client, 10);
			// A reply granting zero or fewer days is treated as a failure, even if its state is
			// not a failure.
			if (task.getState().isFailure() || (task.getDays() <= 0)) {
				// The failure reply is posted only with a listener, because
				// handleRedeemCouponFailure does not check for null. Success is always posted,
				// because it stores the new timeout.
				if (data.inListener != null) {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, 31, data).sendToTarget();
				}
				return;
			}
			data.outDays = task.getDays();
			Message.obtain(aForegroundHandler, 30, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	private void handleRedeemCouponSuccess(Message message) {
		RedeemCouponData data = (RedeemCouponData) message.obj;

		// calculate timeout
		Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();
		// Adding DAY_OF_YEAR through Calendar.add rolls over into the next year when needed.
		calendar.setTimeInMillis(HttpClient.getServerTime());
		calendar.add(Calendar.DAY_OF_YEAR, data.outDays);
		long value = calendar.getTimeInMillis();
		// The stored timeout only ever moves forward. Example: a coupon worth 7 days redeemed at
		// server time T gives T plus 7 days in the remote calendar. That value replaces an older
		// timeout only if it lies later.
		if (aSession.aCouponValidTimeout < value) {
			// store in preferences
			aContext
					.getSharedPreferences("session", Context.MODE_PRIVATE)
					.edit()
					.putLong("couponTimeout", value)
					.apply();

			// update value in this context
			aSession.aCouponValidTimeout = value;
			// One day takes the singular "Tag"; every other count takes "Tage".
			data.outMessage = "tele ist nun für " + data.outDays
					+ (data.outDays == 1 ? " Tag werbefrei." : " Tage werbefrei.");
		} else {
			data.outMessage = "Das alte Coupon ist noch länger gültig.";
		}
		if (data.inListener != null) {
			data.inListener.onRedeemCouponSuccess(data.outMessage);
		}
	}

	private void handleRedeemCouponFailure(Message message) {
		RedeemCouponData data = (RedeemCouponData) message.obj;
		data.inListener.onRedeemCouponFailure(data.outMessage);
	}

	public void subscriberCheck(String subscriber, SubscriberCheckListener listener) {
		SubscriberCheckData data = new SubscriberCheckData();
		data.inListener = listener;
		data.inSubscriber = subscriber;
		Message.obtain(aBackgroundHandler, 32, data).sendToTarget();
	}

	private void handleSubscriberCheck(Message message) {
		SubscriberCheckData data = (SubscriberCheckData) message.obj;

		// check at http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			HttpClient.execute(aContext, Uri
					.parse(aUrlSubscription)
					.buildUpon()
					.appendQueryParameter("snr", data.inSubscriber)
					.toString(), null, task, client, 10);
			if (task.getState().isFailure()) {
				if (data.inListener != null) {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, 34, data).sendToTarget();
				}
				return;
			}
			if (data.inListener != null) {
				// outOk is set only when a listener exists. A reply that is not okay is routed to
				// the failure code with a fallback message.
				data.outOk = task.isOkay();
				if (data.outOk) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, 33, data).sendToTarget();
				} else {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, 34, data).sendToTarget();
				}
			}
		} finally {
			HttpClient.release();
		}
	}

	private void handleSubscriberCheckSuccess(Message message) {
		SubscriberCheckData data = (SubscriberCheckData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberCheckSuccess(data.outMessage);
		}
	}

	private void handleSubscriberCheckFailure(Message message) {
		SubscriberCheckData data = (SubscriberCheckData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberCheckFailure(data.outMessage);
		}
	}

	public void subscriberConfirm(String subscriber, String orderId, String token,
			SubscriberConfirmListener listener) {
		SubscriberConfirmData data = new SubscriberConfirmData();
		data.inListener = listener;
		data.inSubscriber = subscriber;
		data.inOrderId = orderId;
		data.inToken = token;
		Message.obtain(aBackgroundHandler, 35, data).sendToTarget();
	}

	private void handleSubscriberConfirm(Message message) {
		SubscriberConfirmData data = (SubscriberConfirmData) message.obj;

		// confirm at http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			HttpClient.execute(aContext, Uri
					.parse(aUrlSubscription)
					.buildUpon()
					.appendQueryParameter("snr", data.inSubscriber)
					.appendQueryParameter("orderId", data.inOrderId)
					.appendQueryParameter("token", data.inToken)
					.toString(), null, task, client, 10);
			if (task.getState().isFailure()) {
				if (data.inListener != null) {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, 37, data).sendToTarget();
				}
				return;
			}
			if (data.inListener != null) {
				// Same rule as the subscriber check: without a listener, nothing is posted back.
				data.outOk = task.isOkay();
				if (data.outOk) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, 36, data).sendToTarget();
				} else {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, 37, data).sendToTarget();
				}
			}
		} finally {
			HttpClient.release();
		}
	}

	private void handleSubscriberConfirmSuccess(Message message) {
		SubscriberConfirmData data = (SubscriberConfirmData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberConfirmSuccess(data.outMessage);
		}
	}

	private void handleSubscriberConfirmFailure(Message message) {
		SubscriberConfirmData data = (SubscriberConfirmData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberConfirmFailure(data.outMessage);
		}
	}

	public static interface SubscriberCheckListener {

		void onSubscriberCheckSuccess(String message);

		void onSubscriberCheckFailure(String message);

	}

	private static class SubscriberCheckData {

		SubscriberCheckListener inListener;

		String inSubscriber;

		String outMessage;

		boolean outOk;

	}

	public static interface SubscriberConfirmListener {

		void onSubscriberConfirmSuccess(String message);

		void onSubscriberConfirmFailure(String message);

	}

	private static class SubscriberConfirmData {

		SubscriberConfirmListener inListener;

		String inSubscriber;

		String inOrderId;

		String inToken;

		String outMessage;

		boolean outOk;

	}

}
