/*
 * Base dialog that records when its view was created, holds back work passed to runDelayed until
 * DISMISS_UPTIME_DELAY after that, resizes and centres its window on every resume, and reports
 * dismissal to the optional dialogListener.
 */
package de.evlator.tele.app

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatDialogFragment
import de.evlator.tele.model.IDialogListener
import kotlin.math.min

/**
 * Basisklasse für alle Dialoge der Applikation.
 */
@Suppress("BooleanMethodIsAlwaysInverted")
abstract class AbstractDialogFragment : AppCompatDialogFragment() {
	var dialogListener: IDialogListener? = null

	/**
	 * Uptime at view creation; zero means no view, so runDelayed runs at once.
	 */
	private var uptime: Long = 0

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		this.uptime = SystemClock.uptimeMillis()
	}

	override fun onDestroyView() {
		this.uptime = 0
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()
		adjustWindowLayout()
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		dialogListener?.onDismiss(this)
	}

	fun runDelayed(runnable: Runnable) {
		if (0L != uptime) {
			val time = SystemClock.uptimeMillis()
			// If created at 10000 and now is 11200, the runnable is posted 1800 ms later on the
			// main thread.
			if (time >= uptime && time - uptime < DISMISS_UPTIME_DELAY) {
				Handler(Looper.getMainLooper()).postDelayed(runnable, DISMISS_UPTIME_DELAY - (time - uptime))
				return
			}
		}
		runnable.run()
	}

	@CallSuper
	open fun adjustWindowLayout() {
		val decorView = view
		if (null == decorView || null == activity) {
			return
		}

		dialog?.window?.let { window ->
			window.attributes?.let { params ->
				params.width = min((500 * resources.displayMetrics.density).toInt(), resources.displayMetrics.widthPixels - (60 * resources.displayMetrics.density).toInt())

				params.height = WindowManager.LayoutParams.WRAP_CONTENT
				params.gravity = Gravity.CENTER

				window.attributes = params
			}
		}
	}

	fun doDismiss() {
		// Skipped when not attached to a fragment manager.
		if (this.isAdded()) {
			this.dismissAllowingStateLoss()
		}
	}

	companion object {
		const val DISMISS_UPTIME_DELAY: Long = 3000L
	}

}
