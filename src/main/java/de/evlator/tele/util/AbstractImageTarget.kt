/*
 * Wraps one Coil request for a single URL and tracks its state in bit flags. trigger starts the
 * request at most once. The load callbacks reach a subclass through onFinished or onFailed at most
 * once. revoke cancels the request and calls onRevoke only after a successful load. It keeps the
 * revoked bit, which blocks any later trigger and any late callback.
 */
package de.evlator.tele.util

import android.content.Context
import android.graphics.drawable.Drawable
import coil3.Image
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.target.Target
import de.evlator.tele.app.ContextProvider

abstract class AbstractImageTarget(private val context: Context, private val imageUrl: String?) : Target {

	/**
	 * Combination of the FLAG_ values below. The value 15 used by trigger is all four of them
	 * together.
	 */
	private var flags: Int = 0
	private var disposable: Disposable? = null

	override fun onStart(placeholder: Image?) {
		super.onStart(placeholder)
	}

	/**
	 * Compares only the stored URL, so a null url matches a target built with a null one. This
	 * does not override Any.equals.
	 */
	fun equals(url: String?): Boolean {
		return imageUrl == url
	}

	fun trigger() {
		// already scheduled, loaded, revoked or failed?
		if (flags and 15 != 0) return

		flags = flags or FLAG_SCHEDULED
		disposable = SingletonImageLoader.get(context).enqueue(ImageRequest.Builder(context)
			.data(imageUrl)
			.target(this)
			.build())
	}

	fun revoke() {
		if (flags and FLAG_REVOKED == 0) {
			flags = flags or FLAG_REVOKED
			// If the target was never scheduled or loaded, only the revoked bit is set.
			if (flags and (FLAG_SCHEDULED or FLAG_LOADED) != 0) {
				// notify only if the image was loaded
				if (flags and FLAG_LOADED != 0) {
					onRevoke()
				}

				disposable?.dispose()
				disposable = null

				// The revoked bit stays set, so trigger will not issue the request again.
				flags = flags and (FLAG_SCHEDULED or FLAG_LOADED or FLAG_FAILED).inv()
			}
		}
	}

	override fun onError(error: Image?) {
		// failed or revoked already?
		if (flags and (FLAG_FAILED or FLAG_REVOKED) != 0) return
		// not scheduled?
		if (flags and FLAG_SCHEDULED == 0) return

		flags = flags or FLAG_FAILED
		onFailed()
	}

	override fun onSuccess(result: Image) {
		// failed or revoked already?
		if (flags and (FLAG_FAILED or FLAG_REVOKED) != 0) return
		// not scheduled?
		if (flags and FLAG_SCHEDULED == 0) return

		// Swapping scheduled for loaded makes any second callback for this load return early.
		flags = (flags and FLAG_SCHEDULED.inv()) or FLAG_LOADED

		// Without a provider context the load stays marked as loaded, but onFinished is not
		// called.
		val resources = ContextProvider.context?.resources ?: return

		onFinished(result.asDrawable(resources))
	}

	protected open fun onRevoke() {}

	protected open fun onFinished(drawable: Drawable) {}

	protected open fun onFailed() {}

	companion object {
		private const val FLAG_SCHEDULED = 1
		private const val FLAG_LOADED = 2
		private const val FLAG_REVOKED = 4
		private const val FLAG_FAILED = 8
	}
}
