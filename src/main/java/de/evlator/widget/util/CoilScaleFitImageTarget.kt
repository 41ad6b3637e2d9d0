/*
 * Same load, guard and retry scheme as ImageView.loadCoil, for ScaleFitImageView. Because the
 * target extends GenericViewTarget, its drawable property reads and writes the view's image
 * directly, and only while the target is still the view's pit_image tag. A failure while
 * NetworkStatusTracker reports a status other than 1 registers the target as a network listener.
 * Status 1 enqueues the stored request again, and success or dispose unregisters it.
 */
package de.evlator.widget.util

import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import coil3.Image
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.fallback
import coil3.target.GenericViewTarget

import de.evlator.net.NetworkStatusTracker
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R

private class CoilScaleFitImageTarget (
    override val view: ScaleFitImageView,
    val data: Any?,
    val fallbackDrawableRes: Int,
    val imageLoader: ImageLoader
) 
: GenericViewTarget<ScaleFitImageView>()
, CoilTarget
{
    // Filled in by loadCoil after the request is built; the network retry dereferences it.
    override var imageRequest: ImageRequest? = null
    var disposable: Disposable? = null
    // Pairs each register with a single unregister across onError, onSuccess, the status callback
    // and dispose.
    private var networkRegistered = false

    override var drawable: Drawable?
        get() = if (view.getTag(R.id.pit_image) === this) view.drawable else null
        set(drawable) { if (view.getTag(R.id.pit_image) === this) view.setImageDrawable(drawable) }

    // Equality and hashCode rest on the view alone, so two targets for the same view are equal
    // whatever data they load.
    override fun equals(other: Any?) = (other is CoilScaleFitImageTarget) && (view == other.view)

    override fun hashCode() = view.hashCode()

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

    override fun onNetworkConnectionStatusChanged(connectionStatus: Int)
    {
        if (connectionStatus == 1) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
            // The re-enqueued load replaces disposable, so dispose still reaches it.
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
 * As ImageView.loadCoil: loads data into this view with the app's image loader, keeping the
 * running load for the same data; null shows fallbackDrawableRes, or nothing.
 */
@JvmOverloads
fun ScaleFitImageView.loadCoil (
    data: Any?,
    @DrawableRes fallbackDrawableRes: Int = 0,
    imageLoader: ImageLoader = SingletonImageLoader.get(context)
)
{
    val current = getTag(R.id.pit_image)
    // A repeated call with the same data and fallback leaves the running load alone.
    if (current is CoilScaleFitImageTarget && current.data == data && current.fallbackDrawableRes == fallbackDrawableRes) return
    (current as? CoilTarget)?.dispose()
    if (data == null) {
        setTag(R.id.pit_image, null)
        // With no data the fallback is resolved through ContextCompat and set directly; no request
        // is made.
        setImageDrawable(if (fallbackDrawableRes != 0) ContextCompat.getDrawable(context, fallbackDrawableRes) else null)
        return
    }
    val target = CoilScaleFitImageTarget(this, data, fallbackDrawableRes, imageLoader)
    // Setting the tag before enqueueing makes this target the one the drawable checks accept.
    setTag(R.id.pit_image, target)
    val request = ImageRequest.Builder(context)
        .data(data)
        .target(target)
        .apply { if (fallbackDrawableRes != 0) error(fallbackDrawableRes).fallback(fallbackDrawableRes) }
        .build()
    target.imageRequest = request
    target.disposable = imageLoader.enqueue(request)
}
