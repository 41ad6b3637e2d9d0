/*
 * Shows the launch screen while the app start sequence runs, and tracks splash, app data, remote
 * config and payment progress as State values. onStart marks splash and app data running, marks
 * config and payment done if they are already available, registers listeners with AppStartManager,
 * AppConfig and PaymentManager, and starts AppStartManager. onStop unregisters them and resets
 * every state to NONE. Each callback updates its state and calls doRefresh. onRefresh hands over
 * to the first app screen once app data has succeeded and the config is no longer running.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import de.evlator.tele.model.AppConfig
import de.evlator.tele.model.AppManager
import de.evlator.tele.model.AppStartManager
import de.evlator.tele.model.IPaymentListener
import de.evlator.tele.model.IRemoteConfigCallback
import de.evlator.tele.model.PaymentManager
import de.jalvevia.R
import de.jalvevia.databinding.FragmentSplashBinding

class FragmentSplash : AbstractFragment(),
	AppStartManager.IAppStartProcessListener
{
	override fun getStatusBarColor(): Int {
		return ResourcesCompat.getColor(resources, R.color.splashBackgroundColor, null)
	}

	override fun getNavigationBarColor(): Int {
		return ResourcesCompat.getColor(resources, R.color.splashBackgroundColor, null)
	}

	override fun onCreate( savedInstanceState: Bundle? ) {
		super.onCreate( savedInstanceState )

		// Colours the window directly at creation, using the same colour the two getters above
		// return.
		activity?.window?.statusBarColor = ResourcesCompat.getColor(
			resources, R.color.splashBackgroundColor, null )

		activity?.window?.navigationBarColor = ResourcesCompat.getColor(
			resources, R.color.splashBackgroundColor, null )
	}

	private val binding: FragmentSplashBinding
		get() = checkNotNull( _binding )

	private var _binding: FragmentSplashBinding? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		_binding = FragmentSplashBinding.inflate( inflater, container, false )
		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated( view, savedInstanceState )
	}

	// All four states change only in onStart, onStop and the listener callbacks below.
	private var stateSplash = STATE_NONE
	private var stateAppData = STATE_NONE
	private var statePayment = STATE_NONE
	private var stateRemoteConfig = STATE_NONE


	override fun onStart() {
		super.onStart()

		AppManager.setSplashSeen( true )

		stateSplash = STATE_RUNNING
		stateAppData = STATE_RUNNING

		// Example: if the config is already loaded, this becomes SUCCESS, and onRefresh then waits
		// only for appStartDone.
		stateRemoteConfig = if (AppConfig.isRemoteConfigLoaded) STATE_SUCCESS else STATE_RUNNING
		statePayment = if (PaymentManager.hasSubscriptionPulledOnce()) STATE_SUCCESS else STATE_RUNNING

		// The listeners are added before start() so this fragment is registered when the start
		// process reports back.
		AppStartManager.addAppStartProcessListener( this )
		AppConfig.addAppConfigListener( remoteConfigCallback )
		PaymentManager.addPaymentListener( paymentListener )
		AppStartManager.start()
	}


	override fun onStop() {

		AppStartManager.removeAppStartProcessListener( this )
		AppConfig.removeAppConfigListener( remoteConfigCallback )
		PaymentManager.removePaymentListener( paymentListener )

		stateAppData = STATE_NONE
		stateRemoteConfig = STATE_NONE
		statePayment = STATE_NONE

		// Resetting the splash state lets the hand-off to the first screen happen again after the
		// next onStart.
		stateSplash = STATE_NONE

		super.onStop()
	}

	private val remoteConfigCallback = object : IRemoteConfigCallback {
		override fun onConfigLoadSuccess(remote: Boolean) {
			// A success with remote false leaves the state as it is, so only a remote success or
			// any failure ends the wait for the config.
			if (remote) {
				stateRemoteConfig = STATE_SUCCESS
			}
			doRefresh()
		}

		override fun onConfigLoadFailed(remote: Boolean) {
			// FAILED counts as finished, because onRefresh waits only while the config is RUNNING.
			stateRemoteConfig = STATE_FAILED
			doRefresh()
		}
	}

	override fun onRefresh() {

		// if we reached further state, we're done
		if (STATE_SUCCESS == stateSplash) return

		updateDebugText()

		// Example: app data SUCCESS with config FAILED goes on. App data FAILED always returns
		// here, so the splash stays up with the message from appStartFailed.
		if (STATE_SUCCESS != stateAppData ||
			STATE_RUNNING == stateRemoteConfig) {
			// wait for app data and config to load; a failed config load goes on with the defaults
			return
		}

		// only if still running
		stateSplash = STATE_SUCCESS

		getCoreActivity()?.onShowFirstAppScreen()
	}

	private fun updateDebugText() {
		// Callbacks may arrive on another thread; the call is reposted to the view's thread, and
		// it is dropped when there is no view.
		if (Thread.currentThread() != Looper.getMainLooper().thread) {
			view?.post {
				updateDebugText()
			}
			return
		}
		binding.textDebugLabels.visibility = View.GONE
	}

	override fun updateText( text: String? ) {
		if (Thread.currentThread() != Looper.getMainLooper().thread) {
			view?.post {
				updateText( text )
			}
			return
		}
		// Like updateDebugText, this writes to the view only on the main thread.
		binding.splashStatusText.text = text
	}

	override fun appStartDone() {
		stateAppData = STATE_SUCCESS
		doRefresh()
	}

	override fun appStartFailed( msg: String? ) {
		stateAppData = STATE_FAILED
		// The failure message is shown before the refresh, which keeps the splash up because app
		// data did not succeed.
		updateText( msg )
		doRefresh()
	}

	override fun onSubProcessUpdate( step: Int, desc: String? ) {
		if (Thread.currentThread() != Looper.getMainLooper().thread) {
			view?.post {
				onSubProcessUpdate( step, desc )
			}
			return
		}
		// Only the step number is displayed.
		binding.textSubProcess.text = step.toString()
	}

	private val paymentListener = object : IPaymentListener {
		override fun onPurchasesUpdated() {
			// Any purchase update marks payment as done.
			statePayment = STATE_SUCCESS
			doRefresh()
		}
	}

	override fun isNavigationTopMainVisible(): Boolean {
		return false
	}

	// The progress of one start step; toString labels SUCCESS as DONE.
	private enum class State {
		STATE_NONE,
		STATE_RUNNING,
		STATE_SUCCESS,
		STATE_FAILED;

		companion object {
			fun toString(state: State) : String {
				return when (state) {
					STATE_NONE -> "NONE"
					STATE_RUNNING -> "RUNNING"
					STATE_SUCCESS -> "DONE"
					STATE_FAILED -> "FAILED"
				}
			}
		}
	}
	companion object {
		const val TAG = "FragmentSplash" // only allow String-literal
		fun newInstance(): FragmentSplash {
			return FragmentSplash()
		}

		/**
		 * Aliases let the fragment use the states without the State prefix.
		 */
		private val STATE_NONE = State.STATE_NONE
		private val STATE_RUNNING = State.STATE_RUNNING
		private val STATE_SUCCESS = State.STATE_SUCCESS
		private val STATE_FAILED = State.STATE_FAILED
	}
}
