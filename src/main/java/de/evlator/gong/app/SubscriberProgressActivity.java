/*
 * Shows a loading dialog that cannot be cancelled while the session handler checks or confirms a
 * subscriber, then hands the result message back to the caller. onRefresh starts one request per
 * run: it confirms when the intent carries a token, as built by the four-argument createIntent,
 * and checks otherwise. Success finishes with RESULT_OK and failure with RESULT_CANCELED, both
 * returning the message under EXTRA_SUBSCRIBER_MESSAGE. If the network is down, a failure opens
 * the network-down screen instead and this activity stays open.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

public class SubscriberProgressActivity extends AbstractDialogActivity
		implements
		SessionHandler.SubscriberCheckListener,
		SessionHandler.SubscriberConfirmListener {

	public static final String EXTRA_SUBSCRIBER_MESSAGE = "subscriberMessage";
	/**
	 * Prevents a second request when onRefresh runs again. Every callback clears it, so after a
	 * network-down failure the next refresh sends the request again.
	 */
	private boolean running;

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
	}

	/*
	 * @see de.evlator.gong.app.AbstractActivity#onRefresh()
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();

		if (!running) {
			running = true;
			final Intent intent = getIntent();

			// Only the confirm intent from createIntent carries a token; its orderId and token
			// extras are read here.
			if (intent.hasExtra("token")) {
				getSessionHandler().subscriberConfirm(intent.getStringExtra("subscriber"), intent.getStringExtra("orderId"),
						intent.getStringExtra("token"), this);

			} else {
				getSessionHandler().subscriberCheck(intent.getStringExtra("subscriber"), this);
			}
		}

	}

	/*
	 * @see de.evlator.gong.model.session.SessionHandler.SubscriberCheckListener#onSubscriberCheckSuccess(java.lang.String)
	 */
	@Override
	public void onSubscriberCheckSuccess(final String message) {
		running = false;
		final Intent intent = getIntent();
		// The result intent is the starting intent plus the message, so the caller also gets back
		// the subscriber extras it passed in.
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
		setResult(RESULT_OK, intent);
		finish();
	}

	/*
	 * @see de.evlator.gong.model.session.SessionHandler.SubscriberCheckListener#onSubscriberCheckFailure(java.lang.String)
	 */
	@Override
	public void onSubscriberCheckFailure(final String message) {
		running = false;

		// When offline, no result is set and the activity is not finished, so the request is
		// repeated after the network-down screen.
		if (!isNetworkUp()) {
			NetworkDownActivity.startActivity(this);

		} else {
			final Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
			setResult(RESULT_CANCELED, intent);
			finish();
		}

	}

	/*
	 * @see de.evlator.gong.model.session.SessionHandler.SubscriberConfirmListener#onSubscriberConfirmSuccess(java.lang.String)
	 */
	@Override
	public void onSubscriberConfirmSuccess(final String message) {
		running = false;
		final Intent intent = getIntent();
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
		setResult(RESULT_OK, intent);
		finish();

	}

	/*
	 * @see de.evlator.gong.model.session.SessionHandler.SubscriberConfirmListener#onSubscriberConfirmFailure(java.lang.String)
	 */
	@Override
	public void onSubscriberConfirmFailure(final String message) {
		running = false;

		if (!isNetworkUp()) {
			NetworkDownActivity.startActivity(this);

		} else {
			final Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
			setResult(RESULT_CANCELED, intent);
			finish();
		}

	}

	public static Intent createIntent(final Context context, final String subscriber) {
		final Intent data = new Intent(context, SubscriberProgressActivity.class);
		data.setPackage(context.getPackageName());
		data.putExtra("subscriber", subscriber);
		return (data);
	}

	public static Intent createIntent(final Context context, final String subscriber, final String orderId, final String token) {
		final Intent data = new Intent(context, SubscriberProgressActivity.class);
		data.setPackage(context.getPackageName());
		data.putExtra("subscriber", subscriber);
		data.putExtra("orderId", orderId);
		data.putExtra("token", token);
		return (data);
	}

}
