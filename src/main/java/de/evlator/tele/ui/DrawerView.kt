/*
 * Implements a drawer container that slides off one edge of its parent by shifting its own scroll
 * offset. Open means offset (0, 0) and closed means the full width or height toward the clamped
 * edge, signed so LEFT/TOP are positive and RIGHT/BOTTOM negative. Touch handling captures a drag
 * once it passes the touch slop (or at once if an animation is running), follows the finger, then
 * opens or closes using fling velocity or the halfway mark. The Scroller drives animations through
 * computeScroll, and snapDrawerPosition settles the offset afterwards. Open-state changes go
 * through updateDrawerOpenState, which calls the optional listener.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.core.view.ViewCompat
import de.evlator.tele.util.GraphicUtils
import de.jalvevia.R
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Lightweight view which can be dragged out by touch over the edge of its parent View.
 *
 * The styled attributes of this element are, in index order:
 *
 *  * the edge of the parent this view is clamped to.
 *    Possible values: left, top, right, bottom. Default value: left
 *  * whether this view is dragable by touch. Default value: false
 *  * whether the drawer is initially closed. Default value: false
 *  * name of a public method of the context this view is used in. This method is called with
 *    (DrawerView, Boolean) when the drawer's open state changes. If no such method exists an
 *    IllegalStateException is thrown when trying to call it. No default value
 */
class DrawerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Slop and fling limits are read once from ViewConfiguration in init.
     */
    private val touchSlop: Int
    private val minimumFlingVelocity: Int
    private val maximumFlingVelocity: Int
    /**
     * Last pointer position: raw screen coordinates while only watching for slop, and view-local
     * coordinates once dragging, because the move handler takes deltas from ev.x/ev.y.
     */
    private val touchPos = PointF()

    private val clamp: Clamp
    private val dragable: Boolean

    /**
     * Updated only by updateDrawerOpenState, so it changes when an animation starts or a snap
     * settles, not when a finger drag begins.
     */
    var isDrawerOpen: Boolean
        private set
    /**
     * Defaults to a reflective wrapper when the handler-name attribute is set; assigning another
     * listener replaces that wrapper.
     */
    var drawerStateChangedListener: IOnDrawerStateChangedListener?
    private val scroller: Scroller

    /**
     * True after a DOWN on a visible child while idle, until slop is passed or the gesture ends.
     */
    private var touchInAction = false
    /**
     * Obtained on a qualifying DOWN in onInterceptTouchEvent and recycled on UP or CANCEL; the
     * move and up handlers dereference it with !!.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * True while this view owns the gesture and moves with the finger; also makes
     * snapDrawerPosition skip snapping.
     */
    private var dragging = false

    /**
     * Animation duration when automatically opening or closing the drawer in ms.
     * Defaults to 500.
     */
    var animationDuration: Int

    init {

        // Attributes are read by index in the order the class doc lists them.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.DrawerView, defStyleAttr, 0)
        // The stored integer indexes Clamp.values(), so valid values are the ordinals 0 to 3 in
        // LEFT, TOP, RIGHT, BOTTOM order.
        this.clamp = Clamp.values()[a.getInt(0, Clamp.LEFT.ordinal)]
        this.dragable = a.getBoolean(1, false)
        // The attribute means "initially closed", so it is inverted into the open flag.
        this.isDrawerOpen = !a.getBoolean(2, false)
        val drawerStateChangedHandler = a.getString(3)
        a.recycle()

        val configuration = ViewConfiguration.get(context)
        scroller = Scroller(context)
        touchSlop = configuration.scaledTouchSlop
        minimumFlingVelocity = configuration.scaledMinimumFlingVelocity
        val density = resources.displayMetrics.density

        // Caps fling speed at 500 dp/s or the system maximum, whichever is lower; at density 2
        // that is at most 1000 px/s.
        maximumFlingVelocity = Math.min((500 * density).toInt(), configuration.scaledMaximumFlingVelocity)

        // The size is not yet known, so a 1 px offset just marks the closed side;
        // snapDrawerPosition stretches it to the full width or height after layout, for example 1
        // to 300 for LEFT with width 300.
        if (!isDrawerOpen) {
            when (clamp) {
                Clamp.LEFT -> scrollTo(1, 0)
                Clamp.TOP -> scrollTo(0, 1)
                Clamp.RIGHT -> scrollTo(-1, 0)
                Clamp.BOTTOM -> scrollTo(0, -1)
            }
        }

        // A null or blank handler name leaves no listener.
        if (drawerStateChangedHandler == null || drawerStateChangedHandler.isBlank()) {
            this.drawerStateChangedListener = null
        } else {
            // Calls a public method of the context named by the attribute, with the signature
            // (DrawerView, boolean).
            this.drawerStateChangedListener = object : IOnDrawerStateChangedListener {
                private var method: Method? = null

                override fun onDrawerStateChanged(drawerView: DrawerView, isOpen: Boolean) {
                    // The method is looked up on the first state change and cached for later
                    // calls.
                    if (method == null) {
                        try {
                            // getMethod finds only public methods, inherited ones included, and
                            // the second parameter must be primitive boolean.
                            method = this@DrawerView.context.javaClass.getMethod(drawerStateChangedHandler, DrawerView::class.java, Boolean::class.javaPrimitiveType)
                        } catch (e: NoSuchMethodException) {
                            val id = this@DrawerView.id
                            // The resource entry name is added to the error only when the view has
                            // an id.
                            val idString = if (id == View.NO_ID) "" else " with id '" + this@DrawerView.context.resources.getResourceEntryName(id) + "'"
                            throw IllegalStateException("Could not find a method " + drawerStateChangedHandler + "(View) in the activity " + this@DrawerView.context.javaClass +
                                    " for onChanged handler on view " + DrawerView::class.java + idString, e)
                        }

                    }

                    // Exceptions thrown by the handler arrive as InvocationTargetException and are
                    // rethrown as IllegalStateException.
                    try {
                        method!!.invoke(this@DrawerView.context, drawerView, isOpen)
                    } catch (e: IllegalAccessException) {
                        throw IllegalStateException("Could not execute non public method of the activity", e)
                    } catch (e: InvocationTargetException) {
                        throw IllegalStateException("Could not execute  method of the activity", e)
                    }

                }
            }
        }

        animationDuration = SCROLL_DURATION
    }

    /**
     * Layout can change the size, so the offset is snapped to 0 or the new full extent each time.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        snapDrawerPosition()
    }

    /**
     * relX/relY are content coordinates, that is the touch point plus the scroll offset, compared
     * against child bounds with left/top inclusive and right/bottom exclusive; GONE children are
     * ignored.
     */
    private fun hitsChildren(relX: Int, relY: Int): Boolean {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE && child.left <= relX && child.right > relX && child.top <= relY && child.bottom > relY) {
                return true
            }
        }

        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (dragable) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Only touches that land on a shown child can start a drag; touches on empty
                    // space pass through.
                    if (hitsChildren(ev.x.toInt() + scrollX, ev.y.toInt() + scrollY)) {

                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain()
                        }

                        velocityTracker!!.addMovement(ev)

                        // A touch during an animation stops it and grabs the drawer where it is,
                        // skipping the slop check.
                        if (!scroller.isFinished) {
                            scroller.forceFinished(true)
                            touchPos.set(ev.x, ev.y)
                            dragging = true
                            return true
                        } else {
                            // Idle case: only watch the gesture until movement along the drag axis
                            // passes the slop.
                            touchPos.set(ev.rawX, ev.rawY)
                            touchInAction = true
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (touchInAction) {
                        velocityTracker!!.addMovement(ev)
                        // The axis comes from the clamp: horizontal for LEFT/RIGHT, vertical for
                        // TOP/BOTTOM; the helper's result is compared with touchSlop.
                        if (clamp == Clamp.LEFT || clamp == Clamp.RIGHT) {
                            if (GraphicUtils.distanceRawX(touchPos, ev) > touchSlop) {
                                // Switches to local coordinates before interception so the first
                                // move delta in onTouchEvent is consistent.
                                touchPos.set(ev.x, ev.y)
                                dragging = true
                                return true
                            }
                        } else if (clamp == Clamp.TOP || clamp == Clamp.BOTTOM) {
                            if (GraphicUtils.distanceRawY(touchPos, ev) > touchSlop) {
                                touchPos.set(ev.x, ev.y)
                                dragging = true
                                return true
                            }
                        }
                    }
                }
                // Ends a gesture this view did not intercept, so the tracker and flags are reset
                // here.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (velocityTracker != null) {
                        velocityTracker!!.recycle()
                        velocityTracker = null
                    }
                    touchInAction = false
                    dragging = false
                }
            }
        } else if (!scroller.isFinished) {
            // When not draggable, touches on children during an animation are intercepted and
            // consumed, so children get no input until it ends.
            if (hitsChildren(ev.x.toInt() + scrollX, ev.y.toInt() + scrollY)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (dragable) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Lets a DOWN that reaches this view directly also catch a running animation.
                    if (hitsChildren(ev.x.toInt() + scrollX, ev.y.toInt() + scrollY)) {
                        if (!scroller.isFinished) {
                            scroller.forceFinished(true)
                            touchPos.set(ev.x, ev.y)
                            dragging = true
                            return true
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // MOVE is handled only after interception or the catch above has set dragging.
                    if (dragging) {
                        velocityTracker!!.addMovement(ev)

                        // New offset is the old offset plus how far the finger moved since the
                        // last event; for LEFT with scrollX 100, touchPos.x 200 and ev.x 150 this
                        // gives 150.
                        val finalX = (touchPos.x + scrollX - ev.x).toInt()
                        val finalY = (touchPos.y + scrollY - ev.y).toInt()

                        var scrollX = 0
                        var scrollY = 0

                        // Clamps to the range between open (0) and fully closed; the local
                        // variables shadow the properties and keep the other axis at 0.
                        when (clamp) {
                            Clamp.LEFT -> scrollX = Math.min(width, Math.max(0, finalX))
                            Clamp.TOP -> scrollY = Math.min(height, Math.max(0, finalY))
                            Clamp.RIGHT -> scrollX = Math.max(-width, Math.min(0, finalX))
                            Clamp.BOTTOM -> scrollY = Math.max(-height, Math.min(0, finalY))
                        }

                        scrollTo(scrollX, scrollY)

                        ViewCompat.postInvalidateOnAnimation(this)
                        touchPos.set(ev.x, ev.y)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        // Velocity in px per second, capped at maximumFlingVelocity.
                        velocityTracker!!.computeCurrentVelocity(1000, maximumFlingVelocity.toFloat())
                        // Negated so the sign matches scroll direction: a finger moving left gives
                        // positive scroll velocity, which increases scrollX toward LEFT closed.
                        val xVelocity = -velocityTracker!!.xVelocity.toInt()
                        val yVelocity = -velocityTracker!!.yVelocity.toInt()
                        var finalX: Int
                        var finalY: Int
                        val currentX = this.scrollX
                        val currentY = this.scrollY

                        when (clamp) {
                            // A fast enough fling decides by direction, otherwise position
                            // decides.
                            Clamp.LEFT -> if (Math.abs(xVelocity) >= minimumFlingVelocity) {
                                // fling is used only to compute where the motion would end within
                                // 0..width; it is stopped at once and the real animation comes
                                // from closeDrawer or openDrawer.
                                scroller.fling(this.scrollX, 0, xVelocity, 0, 0, width, 0, 0)
                                finalX = scroller.finalX

                                scroller.forceFinished(true)

                                // A fling heading further toward the closed offset closes; any
                                // other closes nothing and opens.
                                if (finalX > this.scrollX) {
                                    closeDrawer()
                                } else {
                                    openDrawer()
                                }
                            } else if (currentX > width / 2) {
                                closeDrawer()
                            } else {
                                openDrawer()
                            }
                            Clamp.TOP -> if (Math.abs(yVelocity) >= minimumFlingVelocity) {
                                scroller.fling(0, this.scrollY, 0, yVelocity, 0, 0, 0, height)
                                finalY = scroller.finalY

                                scroller.forceFinished(true)

                                if (finalY > this.scrollY) {
                                    closeDrawer()
                                } else {
                                    openDrawer()
                                }
                            } else if (currentY > height / 2) {
                                closeDrawer()
                            } else {
                                openDrawer()
                            }
                            // RIGHT and BOTTOM mirror LEFT and TOP with negative offsets, so the
                            // comparisons flip.
                            Clamp.RIGHT -> if (Math.abs(xVelocity) >= minimumFlingVelocity) {
                                scroller.fling(this.scrollX, 0, xVelocity, 0, -width, 0, 0, 0)
                                finalX = scroller.finalX

                                scroller.forceFinished(true)

                                if (finalX < this.scrollX) {
                                    closeDrawer()
                                } else {
                                    openDrawer()
                                }
                            } else if (currentX < -(width / 2)) {
                                closeDrawer()
                            } else {
                                openDrawer()
                            }
                            Clamp.BOTTOM -> if (Math.abs(yVelocity) >= minimumFlingVelocity) {
                                scroller.fling(0, this.scrollY, 0, yVelocity, 0, 0, -height, 0)
                                finalY = scroller.finalY

                                scroller.forceFinished(true)

                                if (finalY < this.scrollY) {
                                    closeDrawer()
                                } else {
                                    openDrawer()
                                }
                            } else if (currentY < -(height / 2)) {
                                closeDrawer()
                            } else {
                                openDrawer()
                            }
                        }
                    }

                    // The flags are read and cleared only after the decision, because startScroll
                    // and snapping depend on dragging.
                    if (dragging) {
                        ViewCompat.postInvalidateOnAnimation(this)
                    }

                    if (velocityTracker != null) {
                        velocityTracker!!.recycle()
                        velocityTracker = null
                    }
                    touchInAction = false
                    dragging = false
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        ViewCompat.postInvalidateOnAnimation(this)
                    }

                    if (velocityTracker != null) {
                        velocityTracker!!.recycle()
                        velocityTracker = null
                    }
                    touchInAction = false
                    dragging = false
                }
            }
            return dragging
        } else {
            // Not draggable: consume touches on children while animating, otherwise default
            // handling.
            if (!scroller.isFinished) {
                if (hitsChildren(ev.x.toInt() + scrollX, ev.y.toInt() + scrollY)) {
                    return true
                }
            }
            return super.onTouchEvent(ev)
        }
    }

    /**
     * Moves any nonzero offset to the full closed offset on its side, then reports open only if
     * the offset is exactly 0; a leftover 150 of 300 ends closed.
     */
    private fun snapDrawerPosition() {
        // only automatically snap drawer into a position if we are not currently dragging or
        // animating
        if (!scroller.isFinished || dragging) {
            return
        }

        // Zero height means not yet measured; this check also applies to horizontal clamps.
        val height = height
        if (height == 0) {
            return
        }

        // The -1 is always replaced, because every Clamp value takes one of the branches.
        var scroll = -1
        if (clamp == Clamp.TOP || clamp == Clamp.BOTTOM) {
            scroll = scrollY
            // The sign of the offset decides which closed position it belongs to.
            if (scroll < 0 && scroll != -height) {
                scroll = -height
                scrollTo(0, scroll)
            } else if (scroll > 0 && scroll != height) {
                scroll = height
                scrollTo(0, scroll)
            }
        } else if (clamp == Clamp.LEFT || clamp == Clamp.RIGHT) {
            val width = width
            if (width == 0) {
                return
            }

            scroll = scrollX
            if (scroll < 0 && scroll != -width) {
                scroll = -width
                scrollTo(scroll, 0)
            } else if (scroll > 0 && scroll != width) {
                scroll = width
                scrollTo(scroll, 0)
            }
        }

        updateDrawerOpenState(scroll == 0)
    }

    /**
     * Called during drawing: moves along the animation and asks for another frame, and snaps once
     * the animation is over.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            ViewCompat.postInvalidateOnAnimation(this)
        } else {
            snapDrawerPosition()
        }
    }

    /**
     * When idle, exactly (0, 0) counts as open and anything else as closed; during an animation
     * its target decides, so a second toggle reverses it.
     */
    fun toggleDrawer() {
        if (scroller.isFinished) {
            if (scrollX == 0 && scrollY == 0) {
                closeDrawer()
            } else {
                openDrawer()
            }
        } else {
            if (scroller.finalX == 0 && scroller.finalY == 0) {
                closeDrawer()
            } else {
                openDrawer()
            }
        }
    }

    /**
     * Before measuring there is no size to animate over, so the offset jumps to 0; the open state
     * is reported later by snapDrawerPosition once the view has a size.
     */
    fun openDrawer() {
        if (width == 0 || height == 0) {
            scrollTo(0, 0)
        } else {
            startScroll(0, 0)
        }
    }

    /**
     * Unmeasured: same 1 px closed-side marker as in init, expanded by snapDrawerPosition later.
     */
    fun closeDrawer() {
        if (width == 0 || height == 0) {
            when (clamp) {
                Clamp.LEFT -> scrollTo(1, 0)
                Clamp.TOP -> scrollTo(0, 1)
                Clamp.RIGHT -> scrollTo(-1, 0)
                Clamp.BOTTOM -> scrollTo(0, -1)
            }
        } else {
            when (clamp) {
                Clamp.LEFT -> startScroll(width, 0)
                Clamp.TOP -> startScroll(0, height)
                Clamp.RIGHT -> startScroll(-width, 0)
                Clamp.BOTTOM -> startScroll(0, -height)
            }

        }
    }

    /**
     * Callers guarantee nonzero width and height, which the duration division needs.
     */
    private fun startScroll(finalX: Int, finalY: Int) {
        if (!scroller.isFinished) {
            // Leaves an animation to the same target running, so repeated open or close calls do
            // not restart it or recompute its duration.
            if (scroller.finalX == finalX && scroller.finalY == finalY) {
                // already transitioning to same final state
                return
            }

            scroller.forceFinished(true)
        }

        val startX = scrollX
        val startY = scrollY
        val dx = finalX - startX
        val dy = finalY - startY

        // Already at the target: no animation and no state update here.
        if (dx != 0 || dy != 0) {
            val duration: Int
            // Duration scales with distance: opening from 150 of width 300 takes 500 * 150 / 300 =
            // 250 ms.
            if (dx == 0) {
                duration = animationDuration * Math.abs(dy) / height
            } else {
                duration = animationDuration * Math.abs(dx) / width
            }

            scroller.startScroll(startX, startY, dx, dy, duration)
            ViewCompat.postInvalidateOnAnimation(this)

            // State is reported when the animation starts, not when it ends.
            updateDrawerOpenState(finalX == 0 && finalY == 0)
        }
    }

    /**
     * The listener is called only on an actual change, so repeated snaps or animations to the same
     * state stay silent.
     */
    private fun updateDrawerOpenState(opened: Boolean) {
        if (isDrawerOpen != opened) {
            this.isDrawerOpen = opened
            if (drawerStateChangedListener != null) {
                drawerStateChangedListener!!.onDrawerStateChanged(this, opened)
            }
        }
    }

    companion object {
        private const val TAG = "DrawerView"

        private const val SCROLL_DURATION = 500

        /**
         * Ordinal order must match the integer values of the edge attribute read in init.
         */
        enum class Clamp {
            LEFT, TOP, RIGHT, BOTTOM
        }
    }
}
