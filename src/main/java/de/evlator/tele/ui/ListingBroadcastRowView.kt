/*
 * Lays out a horizontally scrolling row of broadcast tiles, one per view holder, plus a drag
 * slider pinned to the right edge, by overriding the hooks of AbstractListingBroadcastRowView.
 * Item width, x positions, scroll diff and shift are all worked out from the row width,
 * separatorWidth and isSingleColumn, and dispatchDraw paints the separators with that same
 * arithmetic. Binding fills each tile with its broadcast, or with the next broadcast's details
 * when it has none, and decides whether the tile takes clicks. Slider visibility follows
 * isDraggableRight and scrollState, and tapping the slider calls scrollToNext.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IBroadcastProvider
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.util.TimeUtil
import de.evlator.widget.FadeFrameLayout
import de.jalvevia.R

/**
 * Show a list of broadcasts in a row.
 */
class ListingBroadcastRowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbstractListingBroadcastRowView<ListingBroadcastRowView.Companion.ViewHolder>(context, attrs, defStyleAttr) {

    /**
     * Pixel gap between tiles, read once in init; item width, child positions and the painted
     * separator strips all derive from it.
     */
    private val separatorWidth: Int

    /**
     * Custom drag slider.
     */
    private var viewDragSlider: View? = null
    /**
     * When this container is found, it takes the clicks and is shown or hidden with show/hide
     * instead of having its visibility set.
     */
    private var viewDragSliderContainer: FadeFrameLayout? = null

    /**
     * Drawable level copied onto every holder's item background at bind time; setBackgroundLevel
     * changes it only on a real change.
     */
    private var backgroundLevel : Int = 0


    companion object {
        /**
         * Default ViewHolder class to hold and bind broadcast items.
         */
        class ViewHolder(itemView: View, private val dragSlider: View?) : AbstractListingBroadcastRowView.Companion.AbstractViewHolder(itemView), View.OnLayoutChangeListener {
            /**
             * Null when the inflated item is not a ListingBroadcastItemView; the click and
             * over-width calls below then do nothing.
             */
            internal var broadcastView: ListingBroadcastItemView? = null

            init {
                broadcastView = if (itemView is ListingBroadcastItemView) {
                    itemView.apply {
                        if (null != dragSlider) {
                            // Apply total overlay width to broadcast item to occupy additional space.
                            setOverWidth(dragSlider.width)
                        }
                    }
                } else {
                    null
                }
            }

            override fun setOnBroadcastClickListener(listener: IOnBroadcastClickListener?) {
                broadcastView?.onBroadcastClickListener = listener
            }

            /**
             * Registered on the drag slider in onBindViewHolder and removed in onViewRecycled, so
             * the tile's over-width tracks the slider's current width after every slider layout,
             * not just the width seen at construction.
             */
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (null != broadcastView && null != dragSlider) {
                    broadcastView?.setOverWidth(dragSlider.width)
                }
            }
        }
    }

    init {
        separatorWidth = context.resources.getDimensionPixelSize(R.dimen.bc_list_broadcast_tile_separator_size)

        isSingleColumn = true
        // Clears the flag that lets a ViewGroup skip drawing itself, so this row is drawn like a
        // plain view.
        setWillNotDraw(false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Safe cast: a view with this id that is not a FadeFrameLayout leaves the container null,
        // and the plain slider is used instead.
        viewDragSliderContainer = findViewById<View>(R.id.bc_list_row_drag_slider_container) as? FadeFrameLayout
        viewDragSlider = findViewById<View>(R.id.bc_list_row_drag_slider)

        // Clicks go to the container if there is one, otherwise to the slider itself.
        (viewDragSliderContainer ?: viewDragSlider)?.setOnClickListener {
            scrollToNext()
        }
    }

    /**
     * Example: width 1000 and separator 10 in two-column mode give (1000 - 10) / 2 = 495; in
     * single-column mode the tile takes the full width.
     */
    override fun getItemWidth(width: Int): Int {
        return if (isSingleColumn) {
            width
        }
        else {
            (width - separatorWidth) / 2
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Measure special views.
        viewDragSlider?.takeIf { GONE != it.visibility && it.parent === this }?.apply {
            // Only a direct, non-GONE child is measured here, using the row's own measure specs.
            measureChild(this, widthMeasureSpec, heightMeasureSpec)
        }
        viewDragSliderContainer?.takeIf { GONE != it.visibility && it.parent === this }?.apply {
            measureChild(this, widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Layout special views.
        viewDragSlider?.takeIf { GONE != it.visibility && it.parent === this }?.apply {
            // Inside apply, measuredWidth is the slider's, while left and right are the row's
            // parameters. Example: row 1000x200 and slider 60x40 give layout(940, 80, 1000, 120),
            // right-aligned and vertically centred.
            val l = right - left - measuredWidth
            val t = (bottom - top - measuredHeight) / 2
            layout(l, t, right - left, t + measuredHeight)
        }
        viewDragSliderContainer?.takeIf { GONE != it.visibility && it.parent === this }?.apply {
            val l = right - left - measuredWidth
            val t = (bottom - top - measuredHeight) / 2
            layout(l, t, right - left, t + measuredHeight)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        val availableWidth = width
        var singleWidth = separatorWidth

        // In two-column mode the separator also takes the remainder of the division.
        if (!isSingleColumn) {
            // Example: width 1001 and separator 10 give 1001 - 495 * 2 = 11, so the strip absorbs
            // the odd pixel that the integer division drops.
            singleWidth = availableWidth - (availableWidth - singleWidth) / 2 * 2
        }

        // Runs after super.dispatchDraw, so the strips are painted over the children; sliders and
        // GONE children get no strips. clipRect returns false for an empty area, which skips the
        // fill.
        var ix = childCount - 1
        while (0 <= ix) {
            val childView = getChildAt(ix)
            if (GONE != childView.visibility &&
                childView !== viewDragSlider &&
                childView !== viewDragSliderContainer) {

                // Left side.
                canvas.save()
                if (canvas.clipRect(childView.left - singleWidth, childView.top,
                    childView.left, childView.bottom)) {
                    canvas.drawColor(0xff565656.toInt())
                }
                canvas.restore()

                // Right side.
                canvas.save()
                if (canvas.clipRect(childView.right, childView.top,
                    childView.right + singleWidth, childView.bottom)) {
                    canvas.drawColor(0xff565656.toInt())
                }
                canvas.restore()
            }
            --ix
        }
    }

    override fun calculateViewHolderX(position: Int, scrollX: Int): Int {
        var itemWidth = width
        var separator = separatorWidth

        if (!isSingleColumn) {
            itemWidth = (itemWidth - separator) / 2
            separator = width - itemWidth * 2
        }

        // Each position steps by one item plus one separator. Example: single column, width 1000,
        // separator 10, position 2, scrollX -30 gives -30 + 2 * 1010 = 1990.
        return scrollX + itemWidth * position + separator * position
    }

    override fun calculateViewHolderDiff(scrollX: Int): Int {
        // The view only counts as moved once the scroll passes half an item. Example: item 1000
        // with scrollX -600 gives -1, while scrollX 500 gives 0.
        return if (getItemWidth(width) / 2 < Math.abs(scrollX)) {
            if (scrollX < 0) -1 else 1
        }
        else {
            0
        }
    }

    override fun calculateViewHolderShift(scrollX: Int, shift: Int): Int {
        var itemWidth = width
        var separator = separatorWidth

        if (!isSingleColumn) {
            itemWidth = (itemWidth - separator) / 2
            separator = width - itemWidth * 2
        }

        // Reverses the offset of the given number of steps. Example: scrollX 600, shift 1, width
        // 1000, separator 10 gives 600 - 1010 = -410.
        return scrollX - itemWidth * shift - separator * shift
    }

    override fun onCreateViewHolder(): ViewHolder {
        // Inflated with attachToRoot false; the holder gets the slider so the tile can widen by
        // the slider's width.
        return ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_bc_list_row_single, this, false),
                viewDragSlider
        )
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        broadcastTarget: IBroadcastProvider.BroadcastTarget?,
        broadcastTargetBefore: IBroadcastProvider.BroadcastTarget?,
        broadcastTargetAfter: IBroadcastProvider.BroadcastTarget?,
        channelId: Int
    ) {
        // Update size to adapt scale.
        with(holder.itemView) {
            ((layoutParams)?.also {
                // Tile height scales with the global text scale. Example: a scale of 1.5 and a 80
                // px dimension give 120 px. The layout params are written only when the value
                // differs.
                val height = (GlobalScaleService.textScale * resources.getDimension(R.dimen.bc_list_broadcast_tile_height)).toInt()
                if (height != it.height) {
                    it.height = height
                }
            })
        }

        // Update background level.
        holder.itemView.background.level = backgroundLevel

        holder.broadcastView?.apply {
            // React to size changes of drag slider.
            viewDragSlider?.takeIf { _ ->
                null != broadcastTarget
            }?.apply {
                // Hooked up only for a non-null target, so the empty bind done during recycling
                // does not register the listener again.
                addOnLayoutChangeListener(holder)
            }

            // Check if broadcast target points to an actual broadcast.
            var broadcast: Broadcast? = null

            // -1L means there is no following broadcast to show.
            var afterId: Long = -1L
            var afterTime: Int = 0
            var afterTitle: String? = null

            // Retrieve additional information of broadcast target.
            broadcastTarget?.broadcast?.also {
                broadcast = it

                // Update family information.
                afterId = it.afterId
                afterTime = it.afterTime
                afterTitle = it.afterTitleClean
            }

            // Update family information after broadcast.
            if (afterId == -1L) {
                broadcastTargetAfter?.also { afterTarget ->
                    // Check if broadcast after target points to an actual broadcast.
                    afterTarget.broadcast?.also {
                        // Update family information if next broadcast was found.
                        afterId = it.id
                        afterTime = it.time
                        afterTitle = it.titleClean
                    }
                }
            }

            // Check hard, if after broadcast is available and transmitted as expected.
            if (afterId != -1L && (afterTitle.isNullOrBlank() || !TimeUtil.isValidRemoteDateInSeconds(afterTime))) {
                // An after-broadcast with a blank title or an invalid remote time is dropped
                // entirely, so the tile never shows a half-filled next entry.
                afterId = -1L
                afterTime = 0
                afterTitle = null
            }

            // Check if broadcast itself or the next after the broadcast *available*.
            if (null != broadcastTarget || -1L != afterId) {
                // A tile takes clicks only when it has a target or a validated following
                // broadcast.
                onBroadcastClickListener = this@ListingBroadcastRowView.onBroadcastClickListener
            }
            else {
                // Make sure broadcast wont handle clicks.
                onBroadcastClickListener = null
            }

            update(
                broadcast, channelId,
                afterId, afterTime, afterTitle,
                null == broadcast && null != broadcastTarget && broadcastTarget.maybeLoading
            )
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Binding with all-null arguments clears the tile's content and its click listener before
        // the holder is detached from the slider.
        onBindViewHolder(holder, null, null, null, -1)

        viewDragSlider?.also {
            it.removeOnLayoutChangeListener(holder)
        }
        holder.setOnBroadcastClickListener(null)
    }

    fun setBackgroundLevel(level: Int) {
        if (level != backgroundLevel) {
            backgroundLevel = level
            update()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Update slider visibility as initial state.
        viewDragSlider?.takeIf { it.parent === this }?.apply {
            // The initial state looks only at isDraggableRight; scrollState is taken into account
            // later, by updateDragSlider.
            visibility = if (isDraggableRight) VISIBLE else INVISIBLE
        }

        viewDragSliderContainer?.takeIf { it.parent === this }?.apply {
            when (isDraggableRight) {
                true -> show(true)
                false -> hide(true)
            }
        }
    }

    override fun onDraggableChanged(enabledLeft: Boolean, enabledRight: Boolean) {
        updateDragSlider()
    }

    override fun onScrollStateChanged() {
        updateDragSlider()
    }

    private fun updateDragSlider() {
        // Check visibility of slider.
        viewDragSlider?.takeIf { it.parent === this }?.also {
            // INVISIBLE rather than GONE keeps the slider measured and laid out by onMeasure and
            // onLayout, so the tiles' over-width stays valid. The slider shows only while
            // right-dragging is possible and scrollState is 0.
            it.visibility = if (isDraggableRight && 0 == scrollState) VISIBLE else INVISIBLE
        }

        viewDragSliderContainer?.takeIf { it.parent === this }?.also {
            when (isDraggableRight && 0 == scrollState) {
                true -> it.show(true)
                false -> it.hide(true)
            }
        }

    }
}
