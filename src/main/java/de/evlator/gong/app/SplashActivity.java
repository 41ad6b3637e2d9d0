/*
 * Shows a splash screen while a startup sequence runs, then closes it and moves on to the next
 * screen. One static StartupHandler outlives the individual SplashActivity instances. The activity
 * binds it in onStart and onRefresh, unbinds it in onStop, and passes pause and resume on to any
 * interstitial handle. The handler keeps one State field per step (payment info, app start,
 * current/next broadcast data, interstitial and its timeout); each async callback sets its field
 * and calls update(), which advances the sequence on the main thread. When everything is DONE it
 * posts MSG_FINISH, and finish() then starts the pending or startup intent unless it is only
 * resuming.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SASInterstitialAd;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.teleepg.base.R;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Arrays;

public class SplashActivity extends AbstractActivity {

	private static final int REQUEST_CODE_FIRST = 0;
	private static final int REQUEST_CODE_AD_ACTIVITY = REQUEST_CODE_FIRST + 1;
	static final int REQUEST_CODE_LAST = REQUEST_CODE_AD_ACTIVITY;
	/**
	 * Milliseconds to wait for a running interstitial once payment and broadcast data are done;
	 * after that MSG_INTERSTITIAL_TIMEOUT ends the wait.
	 */
	private static final long INTERSTITIAL_TIMEOUT = 5000L;
	/**
	 * Static so that progress survives the activity being recreated: a new SplashActivity instance
	 * reuses the same handler and its step states.
	 */
	private static StartupHandler startupHandler;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int theme = AbstractApplication.getCurrentTheme();
		// -1 means no theme was chosen, so the theme from the manifest stays in effect.
		if (theme != -1) {
			setTheme(theme);
		}

		setContentView(R.layout.splash);

		// Clears the timestamp written by createIntent, so a createIntent call soon after this
		// launch is not rejected by the 500 ms check.
		getSharedPreferences("activity", MODE_PRIVATE).edit().remove("splashFired").apply();

		if (startupHandler == null) {
			startupHandler = new StartupHandler();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop unbinds the handler, so every start has to bind it again; binding also re-runs
		// update() to continue the sequence.
		startupHandler.hook(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startupHandler.onResume();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Binding again only swaps in this activity and its text view and calls update(); the
		// Handler, application and session handler are created on the first bind only.
		startupHandler.hook(this);

	}

	@Override
	protected void onPause() {
		startupHandler.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Unbinding drops every pending message, including a queued MSG_FINISH or interstitial
		// timeout, but keeps the step states for the next bind.
		startupHandler.unhook(this);
		super.onStop();
	}

	/*
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// Runs before super.finish() because StartupHandler.finish reads this activity's intent to
		// decide which activity, if any, to launch next.
		startupHandler.finish(this);
		super.finish();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
	}

	/*
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null if the context is already the splash, or if the previous call was less than 500
	 * ms ago. Example: stored 10000 and now 10300 gives 300 < 500, so null; now 10600 gives an
	 * intent and stores 10600.
	 */
	static Intent createIntent(final Context context, boolean resume, boolean needsRestart) {

		// no activity to start if already splash
		if (context instanceof SplashActivity) {
			return null;
		}

		// control on splash activity triggered multiple times in very short period
		final SharedPreferences pref = context.getSharedPreferences("activity", MODE_PRIVATE);
		final long now = SystemClock.elapsedRealtime();
		if ((now - pref.getLong("splashFired", 0)) < 500) {
			return null;
		}
		pref.edit().putLong("splashFired", now).apply();

		final Intent data = new Intent(context, SplashActivity.class);
		data.setPackage(context.getPackageName());

		if (context instanceof Activity) {
			final Intent parent = ((Activity)context).getIntent();
			// An activity started by an alarm or from outside is forwarded to its own intent after
			// startup. Setting resume to false makes finish() launch that intent. Removing
			// "_startedByAlarm" and "fromExtern" means the parent is not forwarded a second time.
			if (parent.getBooleanExtra("_startedByAlarm", false) || parent.getBooleanExtra("fromExtern", false)) {
				parent.removeExtra("_startedByAlarm");
				parent.removeExtra("fromExtern");
				Log.d(SplashActivity.class, "pendingIntent=true");
				data.putExtra("pendingIntent", parent);
				resume = false;
			} else {
				Log.d(SplashActivity.class, "pendingIntent=false");
			}
		}

		// needsRestart wins over resume. With neither extra set, finish() launches the next
		// intent; with only resume set, nothing new is launched and the splash simply closes.
		if (needsRestart) {
			data.putExtra("needsRestart", true);

		} else if (resume) {
			data.putExtra("resume", true);
		}

		return data;
	}

	/**
	 * NONE is not started, RUNNING is waiting on a callback, READY is used only for the
	 * interstitial and its timer, and DONE is finished.
	 */
	private enum State {
		NONE, RUNNING, READY, DONE
	}

	/**
	 * Single listener for every async source. Its Handler runs on the main looper, so changes to
	 * the states and the view made through messages happen on one thread.
	 */
	private final static class StartupHandler implements
			Handler.Callback,
			SessionHandler.AppStartListener,
			IBroadcastDataNGListener,
			PaymentContext.IPaymentContextListener,
			SASInterstitialAd.OnHandleStateChangedListener {

		/**
		 * MSG_UPDATE re-runs update() on the main thread, MSG_TEXT carries a status text,
		 * MSG_INTERSTITIAL_TIMEOUT ends the interstitial wait, and MSG_FINISH finishes the bound
		 * activity.
		 */
		private static final int MSG_UPDATE = 0;
		private static final int MSG_INTERSTITIAL_TIMEOUT = MSG_UPDATE + 1;
		private static final int MSG_TEXT = MSG_INTERSTITIAL_TIMEOUT + 1;
		private static final int MSG_FINISH = MSG_TEXT + 1;

		private Handler handler;
		private TextView textView;
		/**
		 * Kept across binds so that a newly bound activity shows the last status text.
		 */
		private CharSequence text = Helper.EMPTY_STRING;
		private AbstractApplication application;
		private SessionHandler sessionHandler;
		private SplashActivity activity;

		/**
		 * Every step state is reset to NONE after a successful finish or an error, so the next
		 * bind runs the whole sequence again.
		 */
		private State stateAppStart = State.NONE;
		private State statePayment = State.NONE;
		private State stateBroadcastData = State.NONE;
		private State stateInterstitial = State.NONE;
		private State stateInterstitialTimeout = State.NONE;
		private BroadcastDataNG broadcastData;
		private SASInterstitialAd.Handle interstitial;

		private void hook(final SplashActivity activity) {

			if (handler == null) {
				this.handler = new Handler(activity.getMainLooper(), this);
				this.application = (AbstractApplication)activity.getApplicationContext();
				this.sessionHandler = application.getSessionHandler();
			}

			this.activity = activity;
			this.textView = ViewUtil.findViewByClass(activity.findViewById(R.id.splash_status_text), TextView.class);

			final CharSequence tmp = this.text;
			// The text view belongs to the newly bound activity, so it needs the text even when
			// the text itself has not changed; null makes the equality check in setText fail.
			this.text = null; // garanties that refresh will be forced
			setText(tmp);

			update();
		}

		private void onResume() {

			if (interstitial != null) {
				interstitial.resume();
			}

		}

		private void onPause() {
			if (interstitial != null) {
				interstitial.pause();
			}
		}

		private void unhook(final SplashActivity activity) {

			// Only the currently bound instance can unbind. An older instance's late onStop,
			// arriving after a newer instance's onStart, leaves the newer binding in place.
			if ((activity != null) && (this.activity == activity)) {

				handler.removeCallbacksAndMessages(null);
				this.activity = null;
				this.textView = null;

				if (interstitial != null) {
					interstitial.remove();
				}

			}

		}

		private void finish(final SplashActivity activity) {

			// Proceeds only when payment, app start and broadcast data are DONE and either the
			// interstitial or its timer is DONE; otherwise the activity closes without launching
			// anything and the states are kept.
			if ((statePayment == State.DONE) &&
				(stateAppStart == State.DONE) &&
				(stateBroadcastData == State.DONE) &&
				((stateInterstitial == State.DONE) || (stateInterstitialTimeout == State.DONE))) {

				final boolean resume = activity.getIntent().getBooleanExtra("resume", false);
				final boolean needsRestart = activity.getIntent().getBooleanExtra("needsRestart", false);
				// Example: resume=true and needsRestart=false launches nothing; any other
				// combination launches the pending or startup intent.
				if (!resume || needsRestart) {

					// The intent forwarded by createIntent for alarm or external starts; otherwise
					// the application's startup intent is used.
					Intent pendingIntent = activity.getIntent().getParcelableExtra("pendingIntent");
					if (pendingIntent == null) {
						pendingIntent = application.getStartupIntent();
					}

					if (needsRestart) {
						// Clears the whole task, so the restarted activity becomes the root of a
						// new task.
						pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}

					try {
						activity.startActivity(pendingIntent);

					} catch (final ActivityNotFoundException e) {
						Log.e(this, e);
					}

				}

				handler.removeCallbacksAndMessages(null);
				statePayment = State.NONE;
				stateBroadcastData = State.NONE;
				stateAppStart = State.NONE;
				stateInterstitial = State.NONE;
				stateInterstitialTimeout = State.NONE;

			}

		}

		private void setText(final CharSequence value) {

			// A null value is turned into the empty string before it is compared and shown.
			final CharSequence text = Helper.selectNotNull(new CharSequence[]{value, Helper.EMPTY_STRING});
			if (!TextUtils.equals(this.text, text)) {

				// Calls from other threads are posted as MSG_TEXT, and handleMessage calls setText
				// again on the main thread. An older pending text is dropped so that only the
				// latest one is applied.
				if (Thread.currentThread() != application.getMainLooper().getThread()) {

					if (handler.hasMessages(MSG_TEXT)) {
						handler.removeMessages(MSG_TEXT);
					}

					Message.obtain(handler, MSG_TEXT, text).sendToTarget();

				} else {
					// Stored even when no view is bound, so the next bind shows it.
					this.text = text;

					if (textView != null) {
						textView.setText(text);
					}

				}
			}
		}

		/**
		 * Each call advances the steps as far as the current states allow. Callbacks call it
		 * again, and a step that must wait returns or leaves its state RUNNING.
		 */
		private void update() {

			if (Thread.currentThread() != application.getMainLooper().getThread()) {
				// Several calls from other threads collapse into one pending MSG_UPDATE.
				if (!handler.hasMessages(MSG_UPDATE)) {
					handler.sendEmptyMessage(MSG_UPDATE);
				}
				return;
			}

			/*******************************************************************
			 * check payments data
			 *******************************************************************/
			if (statePayment == State.NONE) {

				if (DebugFlags.APP_START_TIMER) {
					Log.d("APP_START_TIMER", "payment start: " + System.currentTimeMillis());
				}
				statePayment = State.RUNNING;

				if (application.hasPaymentContext()) {

					// The listener is registered before checking whether the info is loaded, so a
					// load that completes in between still reaches a callback; if it is already
					// loaded, the listener is removed and the step is DONE at once.
					application.addPaymentContextListener(this);

					if (application.isPaymentContextInformationLoaded()) {
						application.removePaymentContextListener(this);
						statePayment = State.DONE;
					}

				} else {
					statePayment = State.DONE;
				}

			}

			/*******************************************************************
			 * check app start
			 *******************************************************************/
			if (stateAppStart == State.NONE) {

				if (DebugFlags.APP_START_TIMER) {
					Log.d("APP_START_TIMER", "appStart start: " + System.currentTimeMillis());
				}
				stateAppStart = State.RUNNING;
				// The resume flag comes from the bound activity and is false when none is bound.
				// The return waits for onAppStartSuccess; the broadcast and finish stages are not
				// reached until then.
				sessionHandler.appStart((activity != null) && activity.getIntent().getBooleanExtra("resume", false), this);
				return;
			}

			/*******************************************************************
			 * check broadcasts
			 *******************************************************************/

			// Just set since we are ready
			if (stateAppStart == State.DONE) {

				// Marking the interstitial DONE here means the finish check below passes as soon
				// as payment and broadcast data are done, unless a handle callback later changes
				// the state.
				stateInterstitial = State.DONE;

				if (stateBroadcastData == State.NONE) {

					if (DebugFlags.APP_START_TIMER) {
						Log.d("APP_START_TIMER", "broadcastData start: " + System.currentTimeMillis());
					}

					stateBroadcastData = State.RUNNING;

					// True means the data was already complete; otherwise onBroadcastDataDone or
					// onBroadcastDataFailed continues the sequence.
					if (triggerBroadcasts()) {
						stateBroadcastData = State.DONE;
					}
				}

				if (stateBroadcastData == State.DONE && statePayment == State.DONE) {

					/*******************************************************************
					 * handle timeout and finish available
					 *******************************************************************/

					if (DebugFlags.APP_START_TIMER) {
						Log.d("APP_START_TIMER", "payment & broadcast done: " + System.currentTimeMillis());
					}

					// The timer starts only while an interstitial is RUNNING; in every other case
					// there is nothing to wait for, so the timer is DONE at once.
					if (stateInterstitialTimeout == State.NONE) {

						if (DebugFlags.APP_START_TIMER) {
							Log.w(this, "interstitial timer = none");
						}

						if (stateInterstitial == State.RUNNING) {

							if (DebugFlags.APP_START_TIMER) {
								Log.w(this, "interstitial already running, start timer, timer = running");
							}

							stateInterstitialTimeout = State.RUNNING;
							handler.sendEmptyMessageDelayed(MSG_INTERSTITIAL_TIMEOUT, INTERSTITIAL_TIMEOUT);

						} else {

							if (DebugFlags.APP_START_TIMER) {
								Log.w(this, "interstitial != running, timer = done");
							}

							stateInterstitialTimeout = State.DONE;
						}
					}

					if (stateInterstitial == State.READY) {

						if (DebugFlags.APP_START_TIMER) {
							Log.w(this, "interstitial ready, timer = done");
						}

						stateInterstitialTimeout = State.DONE;
					}

					// READY on the timer means the timeout message has fired. MSG_FINISH is posted
					// only while an activity is bound and none is pending; if none is bound, the
					// next bind's update() posts it.
					if ((stateInterstitial == State.DONE) || (stateInterstitialTimeout == State.READY)) {

						stateInterstitialTimeout = State.DONE;

						if (DebugFlags.APP_START_TIMER) {
							Log.w(this, "interstitial timer ready or interstitial done, timer = done");
						}

						if ((activity != null) && !handler.hasMessages(MSG_FINISH)) {
							if (DebugFlags.APP_START_TIMER) {
								Log.d("APP_START_TIMER", "msg finish: " + System.currentTimeMillis());
							}
							handler.sendEmptyMessage(MSG_FINISH);
						}
					}
				}
			}
		}

		/**
		 * Creates an ad handle only when an ad is configured and the user has no subscription. It
		 * returns false to wait for onHandleStateChanged and true when there is nothing to show.
		 */
		private boolean triggerInterstitial() {

			if (DebugFlags.APP_START_TIMER) {
				Log.w(this, "trigger interstitial");
			}

			final SASInterstitialAd interstitialAd = AbstractSession.getInstance().getInterstitialAd();

			if ((interstitialAd != null) && !application.hasSubscription()) {

				interstitial = interstitialAd.createHandle(activity, true);
				interstitial.setListener(this);
				interstitial.createInterstitial(activity);
				if (DebugFlags.APP_START_TIMER) {
					Log.w(this, "trigger interstitial finished");
				}
				return (false);

			} else {
				return (true);
			}
		}

		/**
		 * Requests current and next broadcasts for the main channel group. Example: 40 channels
		 * with a per-request limit of 25 uses the first 25.
		 */
		private boolean triggerBroadcasts() {

			final AbstractSession session = AbstractSession.getInstance();

			// get channels for which data should be shown to the user
			final short[] channels = ChannelGroup.ALL_MAIN.getChannels();

			// calculate amount of channels to use
			final short[] myChannels = (channels.length > session.getChannelsPerRequest()) ? Arrays.copyOf(channels, session.getChannelsPerRequest()) : channels;

			// set current time in seconds
			final int now = (int)(System.currentTimeMillis() / 1000L);

			// If done is already at least rowCount, the data needs no loading and the method
			// returns true without registering a listener.
			broadcastData = BroadcastDataNG.obtainCurrentNext(now, myChannels);
			if (broadcastData.done < broadcastData.rowCount) {
				broadcastData.addListener(this);
				BroadcastFactoryNG.getInstance(application).enqueue(broadcastData);
				return (false);

			} else {
				return (true);
			}
		}

		/**
		 * Resets every step so that the next bind retries from the start. It then shows the
		 * network-down screen when offline, and otherwise the error screen with a synchronisation
		 * message.
		 */
		private void fireErrorCaught() {

			stateAppStart = State.NONE;
			stateInterstitial = State.NONE;
			statePayment = State.NONE;
			stateInterstitialTimeout = State.NONE;
			stateBroadcastData = State.NONE;

			if (activity != null) {

				if (!NetworkStatusTracker.isNetworkUp(application)) {
					NetworkDownActivity.startActivity(activity);

				} else {
					ErrorActivity.startActivity(activity, "Es ist ein Fehler bei der Synchronisation aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.");
				}
			}

		}

		@Override
		public boolean handleMessage(final Message msg) {

			// MSG_UPDATE and MSG_TEXT, and the timeout, fall through to update(). MSG_FINISH
			// returns without calling update(), and unknown codes return false.
			switch (msg.what) {

				case MSG_UPDATE:
					break;

				case MSG_TEXT:

					if (msg.obj instanceof CharSequence) {
						setText((CharSequence)msg.obj);
					} else {
						setText(null);
					}

					break;

				case MSG_INTERSTITIAL_TIMEOUT:

					if (DebugFlags.APP_START_TIMER) {
						Log.w(this, "interstitial timeOut triggered");
					}

					// Acts only while the timer is RUNNING: it marks the timer READY and removes
					// the ad, and the update() that follows then posts MSG_FINISH.
					if (stateInterstitialTimeout == State.RUNNING) {

						if (DebugFlags.APP_START_TIMER) {
							Log.w(this, "interstitial timer is running, timer = ready");
						}

						stateInterstitialTimeout = State.READY;

						if (interstitial != null) {
							interstitial.remove();
						}

					} else {
						if (DebugFlags.APP_START_TIMER) {
							Log.w(this, "interstitial timer not running, do nothing");
						}
					}

					break;

				case MSG_FINISH:
					if (activity != null) {
						activity.finish();
					}
					return (true);

				default:
					return (false);
			}

			update();
			return (true);
		}

		/*
		 * @see de.evlator.gong.model.session.SessionHandler.AppStartListener#onAppStartSuccess(java.lang.String)
		 */
		@Override
		public void onAppStartSuccess(final String message) {
			// May be called off the main thread; update() then posts itself to the handler.
			stateAppStart = State.DONE;
			update();
		}

		/*
		 * @see de.evlator.gong.model.session.SessionHandler.AppStartListener#onAppStartFailure(java.lang.String)
		 */
		@Override
		public void onAppStartFailure(final String message) {
			stateAppStart = State.NONE;
			fireErrorCaught();
		}

		/*
		 * @see de.evlator.gong.model.session.SessionHandler.AppStartListener#onAppStartUpdate(java.lang.String)
		 */
		@Override
		public void onAppStartUpdate(final String message) {
			setText(message);
		}

		/*
		 * @see de.evlator.gong.model.PaymentContext.IPaymentContextListener#onPurchasesUpdated(de.evlator.gong.model.PaymentContext)
		 */
		@Override
		public void onPurchasesUpdated(final PaymentContext context) {
			// Success and failure both mark payment DONE, so a failed purchase fetch does not
			// block startup.
			application.removePaymentContextListener(this);
			statePayment = State.DONE;
			update();
		}

		/*
		 * @see de.evlator.gong.model.PaymentContext.IPaymentContextListener#onFetchingPurchasesFailed(de.evlator.gong.model.PaymentContext, java.lang.String)
		 */
		@Override
		public void onFetchingPurchasesFailed(final PaymentContext context, final String message) {
			application.removePaymentContextListener(this);
			statePayment = State.DONE;
			update();
		}

		/*
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataStart(de.evlator.gong.model.broadcast.BroadcastDataNG)
		 */
		@Override
		public void onBroadcastDataStart(final BroadcastDataNG broadcastData) {
		}

		/*
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataFailed(de.evlator.gong.model.broadcast.BroadcastDataNG, java.lang.String)
		 */
		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG broadcastData, final String message) {
			// The listener was added to the stored field in triggerBroadcasts, so it is removed
			// from that field.
			this.broadcastData.removeListener(this);
			stateBroadcastData = State.NONE;
			fireErrorCaught();
		}

		/*
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataUpdate(de.evlator.gong.model.broadcast.BroadcastDataNG)
		 */
		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG broadcastData) {
		}

		/*
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataDone(de.evlator.gong.model.broadcast.BroadcastDataNG)
		 */
		@Override
		public void onBroadcastDataDone(final BroadcastDataNG broadcastData) {
			this.broadcastData.removeListener(this);
			stateBroadcastData = State.DONE;
			update();
		}

		@Override
		public void onHandleStateChanged(final SASInterstitialAd.State state) {

			// The loading states leave the state unchanged. READY ends the timer wait in update(),
			// and any other handle state counts as the interstitial being done.
			switch (state) {

				case READY:
					stateInterstitial = State.READY;
					update();
					break;

				case LOADING_SAS:
					break;
				case LOADING_GOOGLE:
					break;
				case LOADING_PUBLISHER_AD:
					break;

				default:
					stateInterstitial = State.DONE;
					update();
					break;
			}
		}
	}

}
