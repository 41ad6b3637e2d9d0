/*
 * Loads images into an ImageView through Coil and enqueues the request again once the network
 * reports status 1. loadCoil makes a new CoilImageViewTarget per load, stores it as the view's
 * pit_image tag and enqueues the request. The target reads and writes the view's drawable only
 * while it is still that tag, so a load that has been replaced cannot overwrite a newer image. On
 * error, if NetworkStatusTracker reports a status other than 1, the target registers as a network
 * listener; success, dispose or status 1 unregisters it.
 */
package de.evlator.widget.util

import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.DrawableRes

import coil3.Image
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.fallback
import coil3.target.ImageViewTarget

import de.evlator.net.NetworkStatusTracker
import de.evlator.widgets.R

private class CoilImageViewTarget (
    view: ImageView,
    val data: Any?,
    val fallbackDrawableRes: Int,
    val imageLoader: ImageLoader
) 
: ImageViewTarget(view)
, CoilTarget
{
    // Set by loadCoil right after building the request; the retry in
    // onNetworkConnectionStatusChanged depends on it.
    override var imageRequest: ImageRequest? = null
    var disposable: Disposable? = null
    // Keeps registering and unregistering paired, so the target is added to the tracker at most
    // once.
    private var networkRegistered = false

    override var drawable: Drawable?
        get() = if (view.getTag(R.id.pit_image) === this) super.drawable else null
        set(drawable) { if (view.getTag(R.id.pit_image) === this) super.drawable = drawable }

    override fun onSuccess(result: Image)
    {
        super.onSuccess(result)
        if (networkRegistered) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        }
    }

    override fun onError(error: Image?)
    {
        super.onError(error)
        if (!networkRegistered && NetworkStatusTracker.connectionStatus(view.context) != 1) {
            networkRegistered = true
            NetworkStatusTracker.registerOnNetworkChangeListener(view.context, this, false)
        }
    }

    override fun onNetworkConnectionStatusChanged (connectionStatus: Int)
    {
        if (connectionStatus == 1) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
            // Storing the new Disposable lets dispose cancel the repeated load as well.
            disposable = imageLoader.enqueue(imageRequest!!)
        }
    }

    override fun dispose()
    {
        disposable?.dispose()
        if (networkRegistered) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        }
    }
}

/**
 * Loads data (a URL, a data URI, a drawable resource id, ...) into this view with the app's image
 * loader (see CoilSetup). The view's pit_image tag holds the target of the running load: the same
 * data again keeps it, other data disposes it first. Null shows fallbackDrawableRes, or nothing.
 */
@JvmOverloads
fun ImageView.loadCoil (
    data: Any?,
    @DrawableRes fallbackDrawableRes: Int = 0,
    imageLoader: ImageLoader = SingletonImageLoader.get(context)
)
{
    val current = getTag(R.id.pit_image)
    // The same data and fallback keep the running load and the current image instead of starting
    // over.
    if (current is CoilImageViewTarget && current.data == data && current.fallbackDrawableRes == fallbackDrawableRes) return
    (current as? CoilTarget)?.dispose()
    if (data == null) {
        // Clearing the tag means no later call finds an old target to match or dispose.
        setTag(R.id.pit_image, null)
        if (fallbackDrawableRes != 0) setImageResource(fallbackDrawableRes) else setImageDrawable(null)
        return
    }
    val target = CoilImageViewTarget(this, data, fallbackDrawableRes, imageLoader)
    // The tag is set before the request is enqueued, so the target's drawable checks pass for its
    // own callbacks.
    setTag(R.id.pit_image, target)
    val request = ImageRequest.Builder(context)
        .data(data)
        .target(target)
        .apply { if (fallbackDrawableRes != 0) error(fallbackDrawableRes).fallback(fallbackDrawableRes) }
        .build()
    target.imageRequest = request
    target.disposable = imageLoader.enqueue(request)
}
