/*
 * Implements a touch-scrollable container for one child whose scroll position is mirrored onto up
 * to three other ScrollBuddyLayout instances named by layout attributes. Touch events go through
 * onTouch. It moves from pressed to dragging once the finger passes the touch slop, scrolls all
 * linked views together through buddyScrollBy, and starts a fling on release. computeScroll then
 * feeds each scroller step to buddyScrollTo, asks for a spring back out of overscroll and finally
 * clamps this view's own position. Scroll positions and limits are combined across the linked
 * views, so they share one origin and one limit.
 */
package de.evlator.tele.ui.highlights

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.ui.OverScroller
import de.evlator.tele.util.GraphicUtils
import de.evlator.tele.util.Log
import de.jalvevia.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

open class ScrollBuddyLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Shared by every instance; any observing instance writes it on a change, and an aware
         * instance sets it from GlobalScaleService.textScale when attached.
         */
        var globalScale = 1.0f
    }

    /**
     * When true, the addView overloads accept further children, but scroll ranges are still
     * measured from the child at index 0 only.
     */
    var dontLimitChildren = false
    /**
     * When true, interception returns false and onTouchEvent reports every event as unhandled.
     */
    var noTouch = false

    /**
     * One slot per entry of scrollBuddyIds. A slot stays null when its id is -1, was not found, or
     * did not name a ScrollBuddyLayout.
     */
    protected var scrollBuddyViews: Array<ScrollBuddyLayout?>? = null
    /**
     * Ids read from scrollBuddy1..3; -1 means the slot has no buddy.
     */
    val scrollBuddyIds: IntArray = IntArray(3) { -1 }
    /**
     * 0 means no touch, 1 means the finger is down but has not passed the slop, and 2 means
     * dragging. onTouch reports an event as consumed only at 2.
     */
    private var touchLevel = 0
    private var touchScrollDrop = false
    private var velocityTracker: VelocityTracker? = null
    private val touchPoint = PointF()
    private val touchPointNew = PointF()
    private val clearPressed = ClearPressed()
    /**
     * Kept in a field so onDetachedFromWindow removes the same observer instance it registered.
     */
    private val globalScaleObserver = Observer<Float> { onGlobalScaleChanged(it) }
    var globalScaleAware = false

    /**
     * Posted on ACTION_DOWN with the long-press timeout, so holding that long clears the pressed
     * state. It is removed early when a drag starts or the touch ends.
     */
    private inner class ClearPressed : Runnable {
        override fun run() = clearPressed()
    }

    var touchSlop: Int
    val velocityMin: Int
    val scroller: OverScroller

    init {
        // Marks this view as a scrollable container, which the window can use to resize rather
        // than pan when a soft input area opens.
        isScrollContainer = true
        // indices into R.styleable.ScrollBuddyLayout
        val a = context.obtainStyledAttributes(attrs, R.styleable.ScrollBuddyLayout)
        scrollBuddyIds[0] = a.getResourceId(R.styleable.ScrollBuddyLayout_scrollBuddy1, -1)
        scrollBuddyIds[1] = a.getResourceId(R.styleable.ScrollBuddyLayout_scrollBuddy2, -1)
        scrollBuddyIds[2] = a.getResourceId(R.styleable.ScrollBuddyLayout_scrollBuddy3, -1)
        // globalScaleAware is read only from indices actually present, so it stays false when the
        // attribute is absent.
        val n = a.indexCount
        for (i in 0 until n) {
            val attr = a.getIndex(i)
            when (attr) {
                R.styleable.ScrollBuddyLayout_globalScaleAware -> globalScaleAware = a.getBoolean(attr, false)
            }
        }
        // The TypedArray must not be used after recycle.
        a.recycle()

        val vc = ViewConfiguration.get(context)
        touchSlop = vc.scaledTouchSlop
        velocityMin = vc.scaledMinimumFlingVelocity

        scroller = OverScroller(context)
    }

    /**
     * Overscroll room of 100 dp in pixels, e.g. 262 at density 2.625 (262.5 truncated); 0 when
     * overscroll is disabled.
     */
    private val overscrollSize: Int
        get() = if (overScrollMode == View.OVER_SCROLL_NEVER) 0 else (100 * resources.displayMetrics.density).toInt();

    override fun addView(child: View?) {
        // check throws IllegalStateException on a second child unless dontLimitChildren is set;
        // each overload repeats the same test.
        check(dontLimitChildren || childCount <= 0) { "${javaClass.simpleName} can host only one direct child" }
        super.addView(child)
    }

    override fun addView(child: View?, index: Int) {
        check(dontLimitChildren || childCount <= 0) { "${javaClass.simpleName} can host only one direct child" }
        super.addView(child, index)
    }

    override fun addView(child: View?, lp: LayoutParams?) {
        check(dontLimitChildren || childCount <= 0) { "${javaClass.simpleName} can host only one direct child" }
        super.addView(child, lp)
    }

    override fun addView(child: View?, width: Int, height: Int) {
        check(dontLimitChildren || childCount <= 0) { "${javaClass.simpleName} can host only one direct child" }
        super.addView(child, width, height)
    }

    override fun addView(child: View?, index: Int, params: LayoutParams?) {
        check(dontLimitChildren || childCount <= 0) { "${javaClass.simpleName} can host only one direct child" }
        super.addView(child, index, params)
    }

    protected fun doScrollBuddyLookup() {
        // Runs once per instance: once the array exists it is never rebuilt, so a buddy missing
        // from the hierarchy at the first call stays null. The search starts at rootView, so a
        // buddy may sit anywhere in the window's tree.
        if (scrollBuddyViews == null) {
            scrollBuddyViews = arrayOfNulls(scrollBuddyIds.size)
            val root = rootView
            for (i in 0 until scrollBuddyIds.size) {
                if (scrollBuddyIds[i] != -1) {
                    val v = root.findViewById<View>(scrollBuddyIds[i])
                    if (v != null) {
                        if (v is ScrollBuddyLayout) {
                            scrollBuddyViews!![i] = v
                        } else {
                            Log.e(this, "scrollbuddy$i is not instanceof ${this.javaClass.simpleName}")
                            // Clearing the id leaves the slot null, so the error is logged only
                            // during this single lookup.
                            scrollBuddyIds[i] = -1
                        }
                    }
                }
            }
        }
    }

    open fun getScrollMaxX(): Int {
        // Child width minus own width, floored at 0. With an own width of 400, a 1000 px child
        // gives 600 and a 300 px child gives 0.
        var max: Int = -max(width, measuredWidth)
        if (childCount > 0) {
            var child = getChildAt(0)
            max += if (child.width > 0) child.width else {
                // A child without a size is measured with spec 0 (UNSPECIFIED, size 0), so it
                // reports its natural width.
                if (child.measuredWidth <= 0) child.measure(0, 0); child.measuredWidth
            }
        }
        return max(0, max)
    }

    /**
     * Same rule as getScrollMaxX, on the vertical axis.
     */
    open fun getScrollMaxY(): Int {
        var max: Int = -max(height, measuredHeight)
        if (childCount > 0) {
            var child = getChildAt(0)
            max += if (child.height > 0) child.height else {
                if (child.measuredHeight <= 0) child.measure(0, 0); child.measuredHeight
            }
        }
        return max(0, max)
    }

    fun getBuddyScrollX(): Int {
        doScrollBuddyLookup()
        var scroll: Int = scrollX
        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                val scrollx: Int = buddy.scrollX
                // Non-negative positions combine to the furthest one, but a negative, overscrolled
                // value wins through min. For example, own 50 with buddy 120 gives 120, and own 50
                // with buddy -30 gives -30.
                scroll = if (scrollx >= 0 && scroll >= 0) {
                    max(scroll, scrollx)
                } else {
                    min(scroll, scrollx)
                }
            }
        }
        return scroll
    }

    fun getBuddyScrollY(): Int {
        doScrollBuddyLookup()
        var scroll: Int = scrollY
        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                val scrolly: Int = buddy.scrollY
                // Same combination as getBuddyScrollX.
                scroll = if (scrolly >= 0 && scroll >= 0) {
                    max(scroll, scrolly)
                } else {
                    min(scroll, scrolly)
                }
            }
        }
        return scroll
    }

    fun getBuddyScrollMaxX(): Int {
        doScrollBuddyLookup()
        var scrollMax: Int = getScrollMaxX()
        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                // The largest range among the linked views becomes the limit for all of them.
                scrollMax = max(scrollMax, buddy.getScrollMaxX())
            }
        }
        return scrollMax
    }

    fun getBuddyScrollMaxY(): Int {
        doScrollBuddyLookup()
        var scrollMax: Int = getScrollMaxY()
        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                scrollMax = max(scrollMax, buddy.getScrollMaxY())
            }
        }
        return scrollMax
    }

    fun buddyScrollBy(deltaX: Int, deltaY: Int) {
        doScrollBuddyLookup();
        // Origin and limits are computed once, before any view moves. Every linked view therefore
        // applies the same delta from the same combined start and lands on the same clamped
        // position.
        val scrollX = getBuddyScrollX()
        val scrollY = getBuddyScrollY()
        val maxX = getBuddyScrollMaxX()
        val maxY = getBuddyScrollMaxY()
        val overscroll = overscrollSize
        // View.overScrollBy adds the delta and clamps it to 0..max, widened by the overscroll room
        // only on axes that can scroll. It then passes the result to onOverScrolled, which calls
        // scrollTo.
        overScrollBy(
            deltaX, deltaY, scrollX, scrollY,
            maxX, maxY, if (maxX > 0) overscroll else 0, if (maxY > 0) overscroll else 0,
            true
        );
        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                buddy.overScrollBy(
                    deltaX, deltaY, scrollX, scrollY, maxX, maxY,
                    if (maxX > 0) overscroll else 0, if (maxY > 0) overscroll else 0, true
                )
            }
        }
    }

    fun buddyScrollTo(x: Int, y: Int) {
        doScrollBuddyLookup();
        var oldX = scrollX
        var oldY = scrollY
        // Positions are applied unclamped; a redraw is requested only for views that actually
        // moved.
        scrollTo(x, y)
        if (oldX != scrollX || oldY != scrollY) ViewCompat.postInvalidateOnAnimation(this)

        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                oldX = buddy.scrollX
                oldY = buddy.scrollY
                buddy.scrollTo(x, y)
                if (buddy.scrollX != oldX || buddy.scrollY != oldY) ViewCompat.postInvalidateOnAnimation(buddy)
            }
        }
    }

    /**
     * Animates instead of jumping: the scroller starts at the combined position, and computeScroll
     * moves every linked view along the path. If the target is already reached, no frame is
     * requested.
     */
    fun buddyJumpScrollTo(x: Int, y: Int) {
        val fromX = getBuddyScrollX()
        val fromY = getBuddyScrollY()
        if (fromX == x && fromY == y) return

        scroller.startScroll(fromX, fromY, x - fromX, y - fromY)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning true once onTouch enters dragging takes the rest of the gesture away from the
        // child.
        return if (!noTouch) onTouch(event) || super.onInterceptTouchEvent(event) else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!noTouch) {
            // Reports the event as handled whenever touch is enabled, so this view keeps getting
            // the gesture before a drag starts.
            if (!onTouch(event)) super.onTouchEvent(event);
            return true
        }
        return false
    }

    private fun onTouch(event: MotionEvent): Boolean {
        // Lives for one gesture: created on the first event and recycled on UP or CANCEL.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
        velocityTracker!!.addMovement(event)

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // Stops any fling here and on every buddy, so the finger takes over from the
                // current position.
                stopScroll();
                touchPoint.set(event.x, event.y)
                touchLevel = 1

                onPressedAt(PointF(event.x, event.y))
                postDelayed(clearPressed, ViewConfiguration.getLongPressTimeout().toLong())

            }
            MotionEvent.ACTION_MOVE -> {
                if (!touchScrollDrop && touchLevel == 1) {
                    val maxX = getBuddyScrollMaxX()
                    val maxY = getBuddyScrollMaxY()

                    // The slop test follows the scrollable axes: straight-line distance for both,
                    // the distance along one axis for one, and no drag at all for none. With only
                    // Y scrollable and a slop of 24, a move from y 200 to 230 starts the drag.
                    if (maxX > 0 && maxY > 0) {
                        if (GraphicUtils.distance(touchPoint, event) >= touchSlop) {
                            touchLevel = 2
                            removeCallbacks(clearPressed)
                            clearPressed()
                            // Keeps ancestors from intercepting the rest of the gesture once
                            // dragging.
                            requestDisallowInterceptTouchEvent(true)
                        }
                    } else if (maxX > 0) {
                        val distX = GraphicUtils.distanceX(touchPoint, event)
                        if (distX >= touchSlop) {
                            touchLevel = 2
                            removeCallbacks(clearPressed)
                            clearPressed()
                            requestDisallowInterceptTouchEvent(true)
                        }
                    } else if (maxY > 0) {
                        val distY = GraphicUtils.distanceY(touchPoint, event)
                        if (distY >= touchSlop) {
                            touchLevel = 2
                            removeCallbacks(clearPressed)
                            clearPressed()
                            requestDisallowInterceptTouchEvent(true)
                        }
                    }
                }
                touchScrollDrop = false
                if (touchLevel == 2) {
                    // Content follows the finger, so the scroll delta is the negated finger
                    // movement: y 200 to 230 gives buddyScrollBy(0, -30). The first step includes
                    // the slop distance, and resetting touchPoint makes later steps incremental.
                    buddyScrollBy(-(event.x - touchPoint.x).toInt(), -(event.y - touchPoint.y).toInt())
                    touchPoint.set(event.x, event.y)
                }
            }
            MotionEvent.ACTION_UP -> {
                when (touchLevel) {
                    2 -> {
                        val vc: ViewConfiguration = ViewConfiguration.get(context)
                        // The units argument is 500 × density milliseconds, so velocities are
                        // pixels per 1000 ms at density 2 and per 1500 ms at density 3. The system
                        // maximum fling velocity caps them.
                        velocityTracker!!.computeCurrentVelocity(
                            (500 * resources.displayMetrics.density).toInt(),
                            vc.scaledMaximumFlingVelocity.toFloat()
                        )
                        var xVel = velocityTracker!!.xVelocity
                        var yVel = velocityTracker!!.yVelocity
                        // The test uses the faster of both axis velocities. Below the minimum,
                        // both are zeroed and the fling starts with no velocity.
                        if (max(abs(xVel), abs(yVel)) < vc.scaledMinimumFlingVelocity) {
                            xVel = 0.0f
                            yVel = 0.0f
                        }
                        val maxX = getBuddyScrollMaxX()
                        val maxY = getBuddyScrollMaxY()
                        val overscroll = overscrollSize
                        // Velocities are negated for the same reason as drag deltas. The fling
                        // starts at the combined position, stays within 0..max plus overscroll
                        // room on scrollable axes, and plays out in computeScroll.
                        scroller.fling(
                            getBuddyScrollX(), getBuddyScrollY(), (-xVel).roundToInt(), (-yVel).roundToInt(),
                            0, maxX, 0, maxY, if (maxX > 0) overscroll else 0, if (maxY > 0) overscroll else 0
                        )
                        ViewCompat.postInvalidateOnAnimation(this)
                    }
                    1 -> {
                        // A tap needs both a release within the slop of the down point and a press
                        // no longer than the long-press timeout.
                        if (GraphicUtils.spacing(touchPoint.x, touchPoint.y, event.x, event.y) <= touchSlop &&
                            event.eventTime - event.downTime <= ViewConfiguration.getLongPressTimeout()
                        ) onClickAt(PointF(event.x, event.y))
                        touchPointNew.set(touchPoint)
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }
                // The pressed state is cleared on every release, whether or not a click fired.
                removeCallbacks(clearPressed)
                clearPressed()
                touchLevel = 0
            }
            // Resets the same state as UP but never flings or clicks.
            MotionEvent.ACTION_CANCEL -> {
                if (velocityTracker != null) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }
                removeCallbacks(clearPressed)
                clearPressed()
                touchLevel = 0
            }
        }
        // UP and CANCEL reset touchLevel and DOWN sets 1, so only MOVE events during a drag return
        // true.
        return touchLevel >= 2
    }

    /**
     * Scrollbar ranges use the combined limit, so they match how far the linked views travel.
     */
    override fun computeHorizontalScrollRange(): Int = width + getBuddyScrollMaxX()

    override fun computeVerticalScrollRange(): Int = height + getBuddyScrollMaxY()

    /**
     * Receives the clamped position from View.overScrollBy and applies it as is, overscroll
     * included, redrawing only on change.
     */
    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        val oldX = this.scrollX
        val oldY = this.scrollY
        scrollTo(scrollX, scrollY)
        if (oldX == this.scrollX && oldY == this.scrollY) return
        ViewCompat.postInvalidateOnAnimation(this)
    }

    protected open fun stopScroll() {
        scroller.abortAnimation()
        doScrollBuddyLookup()
        for (buddy in scrollBuddyViews!!) {
            if (buddy != null) {
                buddy.scroller.abortAnimation()
            }
        }
    }

    /**
     * True while this view or any buddy is touched or has a running scroller.
     */
    protected open fun isScrolling(): Boolean {
        if (touchLevel == 0 && scroller.isFinished) {
            doScrollBuddyLookup()
            for (buddy in scrollBuddyViews!!) {
                if (buddy != null) {
                    if (buddy.touchLevel != 0 || !buddy.scroller.isFinished) return true
                }
            }
        } else return true;
        return false;
    }

    protected open fun isDragging(): Boolean {
        return touchLevel == 2
    }

    /**
     * True if this view's own scroller runs while untouched. If it is idle, true only when some
     * buddy scroller runs and no buddy is touched. Always false while this view is touched.
     */
    protected open fun isFlinging(): Boolean {
        if (touchLevel == 0) {
            if (scroller.isFinished) {
                doScrollBuddyLookup()
                var isFlinging = false
                for (buddy in scrollBuddyViews!!) {
                    if (buddy != null) {
                        if (buddy.touchLevel != 0) return false
                        if (!buddy.scroller.isFinished) isFlinging = true
                    }
                }
                return isFlinging
            } else return true
        } else return false
    }

    protected open fun getFinalScrollY(): Int {
        // During an untouched animation, this returns where the scroller will stop; otherwise it
        // returns the current position.
        return if (touchLevel == 0 && !scroller.isFinished) scroller.finalY else scrollY
    }

    override fun computeScroll() {
        // While the scroller runs, each step goes to this view and all buddies, and another frame
        // is requested. Once nothing scrolls, springBack is asked to bring an overscrolled
        // combined position back into 0..max. When it reports no work, the last branch clamps the
        // position.
        if (scroller.computeScrollOffset()) {
            buddyScrollTo(scroller.currX, scroller.currY)
            ViewCompat.postInvalidateOnAnimation(this)
        } else if (!isScrolling() && scroller.springBack(
                getBuddyScrollX(), getBuddyScrollY(),
                0, getBuddyScrollMaxX(), 0, getBuddyScrollMaxY()
            )
        ) {
            ViewCompat.postInvalidateOnAnimation(this)
        } else if (width > 0 && height > 0 && !isScrolling()) {
            // Only this view is clamped, and only once it has a size, so an unmeasured view keeps
            // its position.
            scrollTo(max(0, min(getScrollMaxX(), scrollX)), max(0, min(getScrollMaxY(), scrollY)));
        }
    }

    /**
     * Subclass hooks, all empty here. onPressedAt runs on DOWN. clearPressed runs when a drag
     * starts, the timeout fires or the touch ends. onClickAt runs on a tap.
     */
    protected open fun onPressedAt(pt: PointF) {}

    protected open fun clearPressed() {}

    protected open fun onClickAt(pt: PointF) {}

    /**
     * Places nothing, so the child is positioned only by a subclass that overrides onLayout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    /**
     * Reached only through the observer, which is registered only on aware instances.
     */
    private fun onGlobalScaleChanged(newScale: Float) {
        globalScale = newScale
        if (globalScaleAware) {
            updateGlobalScaledValues()
        }
    }

    protected open fun updateGlobalScaledValues() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (globalScaleAware) {
            // An observeForever registration has no lifecycle owner and stays until
            // onDetachedFromWindow removes it. The current textScale is applied at once, before
            // any change arrives.
            GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
            globalScale = GlobalScaleService.textScale
            updateGlobalScaledValues()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (globalScaleAware) {
            GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
        }
    }
}
