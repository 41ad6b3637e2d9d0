/*
 * A list row that shows one broadcast: update fills the child views from a Broadcast, or from hint
 * values when it is null, and records the broadcast and channel ids that the other methods read.
 * Attaching reloads the preview and channel images, and detaching passes null to them. While the
 * view is attached, has an id other than -1 and has highlighting enabled, a watch-item observer
 * keeps isSelected in step with WatchItemManager. update, setWatchItemHighlightEnabled and the
 * attach and detach callbacks share broadcastId, watchItemHighlightEnabled and watchItemObserver
 * so the observer is registered at most once. Clicks reach onBroadcastClickListener only when both
 * a listener and an id are present.
 */
package de.evlator.tele.ui

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.SoundEffectConstants
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.organizer.IWatchItemObserver
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.session.Session
import de.evlator.widget.TextView
import de.evlator.widget.util.loadCoil
import de.jalvevia.R

class ListingBroadcastItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private class StallListener : IStallUpdateListener {
        override fun onStallUpdateChanged(stall: Boolean) {
        }
    }

    /**
     * Being inner, it reads the current broadcastId on every change, so switching between two real
     * ids needs no new registration.
     */
    private inner class WatchItemDataObserver : IWatchItemObserver {
        override fun onWatchItemsChanged() {
            isSelected = broadcastId != -1L &&
                    WatchItemManager.hasItem(broadcastId)
        }
    }

    /**
     * Each child reference is filled in onFinishInflate by a safe cast, so a missing or
     * differently typed child stays null and update skips its part.
     */
    private var imageViewPreview: ImageView? = null
    private var imageViewChannelLogo: ImageView? = null
    private var timeProgressView: ListingBroadcastTimeProgressView? = null
    private var textViewTime: TextView? = null
    private var textViewTitle: TextView? = null
    private var textViewInfo: TextView? = null
    private var textViewSubtitle: TextView? = null
    private var iconLive: ImageView? = null
    private var iconRating: ImageView? = null

    // -1 means no channel / no broadcast assigned
    private var channelId = -1
    private var broadcastId = -1L
    /**
     * Kept so that onAttachedToWindow can load the preview again after detach passed null.
     */
    private var imageUrl: String? = null
    private var watchItemHighlightEnabled = true
    /**
     * Created lazily and reused. It is set back to null when highlighting is turned off.
     */
    private var watchItemObserver: IWatchItemObserver? = null

    /**
     * Recomputes clickability right away, so adding or removing the listener takes effect without
     * another update.
     */
    var onBroadcastClickListener: IOnBroadcastClickListener? = null
        set(value) {
            field = value
            refreshClickable()
        }

    /**
     * Right padding applied to the time, title and subtitle views. It is compared first so that
     * unchanged values cause no relayout.
     */
    private var overWidth = 0

    /**
     * These start true, but refreshClickable turns them off whenever there is no id or no
     * listener.
     */
    init {
        isClickable = true
        isLongClickable = true
    }

    override fun onFinishInflate() {
        imageViewPreview = findViewById<View>(R.id.bc_image_preview) as? ImageView
        imageViewChannelLogo = findViewById<View>(R.id.bc_image_channel) as? ImageView
        timeProgressView = findViewById<View>(R.id.bc_time_progress_view) as? ListingBroadcastTimeProgressView
        textViewTime = findViewById<View>(R.id.bc_text_time) as? TextView
        textViewTitle = findViewById<View>(R.id.bc_text_title) as? TextView
        textViewInfo = findViewById<View>(R.id.bc_text_info) as? TextView
        textViewSubtitle = findViewById<View>(R.id.bc_text_subtitle) as? TextView
        iconLive = findViewById<View>(R.id.bc_icon_live) as? ImageView
        iconRating = findViewById<View>(R.id.bc_icon_rating) as? ImageView

        super.onFinishInflate()
    }

    /**
     * Loads the images again for the stored url and channel id, because detach passed null to
     * both.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        imageViewPreview?.loadCoil(imageUrl)
        if (-1 != channelId) {
            imageViewChannelLogo?.loadCoil(Session.getChannelById(channelId)?.image)
        }
        // Changes made while the view was detached were not observed, so isSelected is read fresh
        // here.
        if (watchItemHighlightEnabled && -1L != broadcastId) {
            if (null == watchItemObserver) watchItemObserver = WatchItemDataObserver()
            WatchItemManager.observable.registerObserver(watchItemObserver!!)
            isSelected = WatchItemManager.hasItem(broadcastId)
        }
    }

    override fun onDetachedFromWindow() {
        imageViewPreview?.loadCoil(null)
        imageViewChannelLogo?.loadCoil(null)
        // The same condition as in attach, so unregistering happens only for a registration that
        // attach made.
        if (watchItemHighlightEnabled && -1L != broadcastId) {
            watchItemObserver?.let { WatchItemManager.observable.unregisterObserver(it) }
        }
        super.onDetachedFromWindow()
    }

    /**
     * When broadcast is null, only hintChannelId and hintLoading are used, and every text field
     * becomes null.
     */
    fun update(
        broadcast: Broadcast?,
        hintChannelId: Int,
        hintAfterId: Long,
        hintAfterTime: Int,
        hintAfterTitle: String?,
        hintLoading: Boolean
    ) {
        // Using also stores the url before it is loaded, so a later attach reloads the same image.
        imageViewPreview?.loadCoil(broadcast?.image.also { imageUrl = it })

        imageViewChannelLogo?.let {
            // For example: null broadcast while loading gives -1; a broadcast with channelId 7
            // gives 7; a broadcast whose channelId is -1 falls back to hintChannelId.
            channelId = when {
                null == broadcast -> if (hintLoading) -1 else hintChannelId
                -1 != broadcast.channelId -> broadcast.channelId
                else -> hintChannelId
            }
            it.loadCoil(Session.getChannelById(channelId)?.image)
        }
        timeProgressView?.setBroadcast(broadcast)

        val subTitle = broadcast?.subTitle
        // A blank subtitle counts as absent. The title then gets two lines instead of one.
        val hasSubTitle = !subTitle.isNullOrBlank()
        val ctrlSubTitle = !hasSubTitle
        val title = broadcast?.titleClean
        textViewTitle?.let {
            it.maxLines = if (hasSubTitle) 1 else 2
            if (it.text != title) it.text = title
        }
        textViewSubtitle?.let {
            when {
                hasSubTitle -> {
                    if (subTitle != it.text) it.text = subTitle
                    if (View.VISIBLE != it.visibility) it.visibility = View.VISIBLE
                }
                ctrlSubTitle -> {
                    if (View.GONE != it.visibility) it.visibility = View.GONE
                    // Cleared as well as hidden, so that a hidden view keeps no stale text.
                    it.text = null
                }
            }
        }
        val time = broadcast?.let {
            // For example, a start of 20:15 and an end of 21:00 give "20:15-21:00". With no
            // broadcast the value is null and the text is cleared.
            it.normalizedTimeString + "-" + it.normalizedTimeEndString
        }
        textViewTime?.let {
            if (time != it.text) it.text = time
        }
        val info = broadcast?.extra
        textViewInfo?.let {
            if (info != it.text) it.text = info
        }
        iconLive?.let {
            // flag 0x20 marks a live broadcast
            it.visibility = if (0 != (broadcast?.flags ?: 0).and(0x20))
                View.VISIBLE else View.GONE
        }
        iconRating?.let {
            // Only ratings 1 to 4 have a drawable. Any other value, including a null broadcast,
            // hides the icon and leaves the old drawable in place.
            val d = when (broadcast?.rating ?: 0) {
                1 -> ResourcesCompat.getDrawable(it.resources, R.drawable.ic_rating_lvl_1, null)
                2 -> ResourcesCompat.getDrawable(it.resources, R.drawable.ic_rating_lvl_2, null)
                3 -> ResourcesCompat.getDrawable(it.resources, R.drawable.ic_rating_lvl_3, null)
                4 -> ResourcesCompat.getDrawable(it.resources, R.drawable.ic_rating_lvl_4, null)
                else -> null
            }
            if (null != d) {
                it.setImageDrawable(d)
            }
            it.visibility = if (null != d) View.VISIBLE else View.GONE
        }

        var newBroadcastId = broadcast?.id ?: -1L
        // While attached, the observer is registered only when the id goes from -1 to a real id,
        // and unregistered only when it goes back to -1. Switching between two real ids keeps the single
        // registration, so the observer is never added twice.
        if (broadcastId != newBroadcastId) {
            if (watchItemHighlightEnabled) {
                // For example, -1 to 42 registers, 42 to 57 only recomputes isSelected, and 57 to
                // -1 unregisters. When detached, attach and detach handle registration instead.
                if (-1L == broadcastId) {
                    if (null == watchItemObserver) watchItemObserver = WatchItemDataObserver()
                    if (isAttachedToWindow) WatchItemManager.observable.registerObserver(watchItemObserver!!)
                } else if (-1L == newBroadcastId && isAttachedToWindow) {
                    watchItemObserver?.let { WatchItemManager.observable.unregisterObserver(it) }
                }
                isSelected = -1L != newBroadcastId &&
                        WatchItemManager.hasItem(newBroadcastId)
            }
            // Assigned only after the branch above, because that branch compares the old id with
            // the new one.
            broadcastId = newBroadcastId
        }

        refreshClickable()
    }

    /**
     * Turning the highlight off unregisters and drops the observer and clears the selection.
     * Turning it on registers again, but only when a broadcast is assigned and the view is
     * attached, because update and attach register on their own once an id arrives.
     */
    fun setWatchItemHighlightEnabled(enabled: Boolean) {
        // Returning early on an unchanged value stops the observer from being registered twice.
        if (watchItemHighlightEnabled != enabled) {
            watchItemHighlightEnabled = enabled
            if (-1L != broadcastId) {
                if (enabled) {
                    if (null == watchItemObserver) watchItemObserver = WatchItemDataObserver()
                    if (isAttachedToWindow) WatchItemManager.observable.registerObserver(watchItemObserver!!)
                    isSelected = WatchItemManager.hasItem(broadcastId)
                } else {
                    watchItemObserver?.let {
                        if (isAttachedToWindow) WatchItemManager.observable.unregisterObserver(it)
                        // Dropping the observer makes the next enable or update create a fresh
                        // instance.
                        watchItemObserver = null
                    }
                    isSelected = false
                }
            }
        }
    }

    fun setOverWidth(overWidth: Int) {
        if (this.overWidth != overWidth) {
            this.overWidth = overWidth
            // Only the right padding changes. For example, 24 sets a right padding of 24 and keeps
            // the left, top and bottom values.
            textViewTime?.setPadding(
                textViewTime!!.paddingLeft, textViewTime!!.paddingTop,
                overWidth, textViewTime!!.paddingBottom
            )
            textViewTitle?.setPadding(
                textViewTitle!!.paddingLeft, textViewTitle!!.paddingTop,
                overWidth, textViewTitle!!.paddingBottom
            )
            textViewSubtitle?.setPadding(
                textViewSubtitle!!.paddingLeft, textViewSubtitle!!.paddingTop,
                overWidth, textViewSubtitle!!.paddingBottom
            )
            invalidate()
        }
    }

    private fun refreshClickable() {
        if (-1L == broadcastId || null == onBroadcastClickListener) {
            isClickable = false
            isLongClickable = false
        } else {
            isClickable = true
            isLongClickable = true
        }
    }

    /**
     * If the listener declines, this returns false and plays no sound. The finally block still
     * sends the accessibility click event, even if the listener throws. Without a listener or an
     * id, the call falls through to the default View handling.
     */
    override fun performClick(): Boolean {
        val listener = onBroadcastClickListener
        if (null != listener && -1L != broadcastId) {
            try {
                if (!listener.onBroadcastClicked(broadcastId, null, this)) return false
                playSoundEffect(SoundEffectConstants.CLICK)
                return true
            } finally {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
            }
        }
        return super.performClick()
    }

    override fun performLongClick(): Boolean {
        val listener = onBroadcastClickListener
        if (null != listener && -1L != broadcastId) {
            // The event is sent before the listener runs, whatever it returns. When it accepts,
            // the ancestors are asked not to intercept the rest of the current gesture.
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
            if (listener.onBroadcastLongClicked(broadcastId, null, this)) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                requestDisallowInterceptTouchEvent(true)
                return true
            }
            return false
        }
        return super.performLongClick()
    }
}
