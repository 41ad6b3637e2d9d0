/*
 * Runs an in-app drag and drop between views. startDrag saves the source view's TouchDelegate and
 * puts in a bridge, so the view's later touch events reach bridgeTouchEvent. It also adds a
 * full-size DrawableView to a root ViewGroup and scrolls it to keep the dragged drawable under the
 * finger. Every adapter registers itself in a weak map shared by views of the same Context. On
 * DOWN/MOVE the adapter under the touch becomes the current target and is sent entered, location
 * and exited events through the abstract onDragEvent. UP adds a drop before the ended events,
 * CANCEL sends only the ended events, and both undo the setup.
 */
package de.evlator.tele.ui.dnd

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

import de.evlator.tele.ui.DrawableView
import de.evlator.tele.util.ViewUtil
import de.jalvevia.R

import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * @deprecated Use {@link RecyclerItemDnD} classes instead.
 */
@Deprecated("Use RecyclerItemDnD classes instead")
abstract class DragAdapter @JvmOverloads constructor(view: View, root: ViewGroup? = null, useViewElevation: Boolean = false) {

    companion object {
        /**
         * Applied to the drag drawable with setState when the start adapter or the current target
         * accepts; DISABLED_STATE_SET is the empty set applied when there is no accepting target.
         */
        val ENABLED_STATE_SET = intArrayOf(8)
        val DISABLED_STATE_SET = intArrayOf()
        val EMPTY_STATE_SET = DISABLED_STATE_SET
        /**
         * Bounds handed to the TouchDelegate superclass; DragTouchBridge overrides onTouchEvent
         * without calling super, so the shown code never tests touches against this rect.
         */
        private val EMPTY_RECT = Rect()
        /**
         * Adapters are grouped per Context, so only adapters whose views share a Context can be
         * drop targets for one another. Contexts and views are held as weak keys, and the adapters,
         * which hold their views, as weak references, so the entries do not keep the keys alive.
         */
        private val aAllDragAdapters = WeakHashMap<Context, MutableMap<View, WeakReference<DragAdapter>>>()
    }

    /**
     * Cleared by destroy, which is why every use is null-checked.
     */
    private var aView: View?
    private var aDragData: IDragData? = null
    private var aDragDrawable: Drawable? = null
    private var aDragDrawableOffsetX = 0
    private var aDragDrawableOffsetY = 0
    private var aDragView: DrawableView? = null
    /**
     * The per-Context map from aAllDragAdapters, shared by all adapters created for views with
     * this Context; findTargetAdapter searches it, including this adapter's own entry.
     */
    private var aDragAdapters: MutableMap<View, WeakReference<DragAdapter>>?
    private var aSavedTouchDelegate: TouchDelegate? = null
    /**
     * Adapter currently under the touch. aTargetStart is this adapter only if its own DRAG_STARTED
     * returned true. aTargetDrop is the drop handler's result and becomes the ENDED result.
     * aTargetIgnore is true while the current target has refused.
     */
    private var aTargetCurrent: DragAdapter? = null
    private var aTargetStart: DragAdapter? = null
    private var aTargetDrop = false
    private var aTargetIgnore = false
    /**
     * Adapters that refused during this drag get no further events, even if the pointer comes
     * back. The set is cleared at UP or CANCEL.
     */
    private val aIgnoreAdapters: HashSet<DragAdapter> = HashSet()
    private val aRoot = root
    private val aUseViewElevation = useViewElevation
    /**
     * Scratch objects shared by contains, putLocation and setDragDrawableBounds; each call
     * overwrites them.
     */
    private val aRect = Rect()
    private val aPoint1 = Point()
    private val aPoint2 = Point()

    /**
     * Reuses the Context's map if there is one, so all adapters of that Context land in one map. A
     * second adapter for the same view replaces the first one's entry.
     */
    init {
        aView = view
        aDragAdapters = aAllDragAdapters[view.context]
        if (aDragAdapters == null) {
            aDragAdapters = WeakHashMap()
            aAllDragAdapters.put(view.context, aDragAdapters!!)
        }
        aDragAdapters!![view] = WeakReference(this)
    }

    /**
     * When the adapter is collected, destroy drops its entry. The identity check in destroy keeps
     * a newer adapter registered for the same view from being removed.
     */
    protected fun finalize() {
        destroy()
    }

    private fun destroy() {
        if (aView != null && aDragAdapters != null && aDragAdapters!!.get(aView)?.get() === this) {
            aDragAdapters!!.remove(aView)
        }
        aView = null
    }

    /**
     * Returns true for DOWN/MOVE/UP/CANCEL, so the bridge consumes them, and false for any other
     * action.
     */
    private fun bridgeTouchEvent(event: MotionEvent): Boolean {
        // Move the drag drawable along with the touch
        aView?.also { setDragDrawableBounds(it, event.x.toInt(), event.y.toInt()) }

        // Handle Action DOWN/MOVE/UP/CANCEL
        when ((event.getAction() and MotionEvent.ACTION_MASK)) {
            // A DOWN or MOVE first leaves the old target if needed, then enters a new one, then
            // reports the location to it.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val adapterTouched = findTargetAdapter(event)
                // The current target is left when a different adapter, or none, is found, or when
                // the touch is outside the current target's area. EXITED is sent only if that
                // target had not been ignored.
                if (aTargetCurrent != null && (adapterTouched !== aTargetCurrent || aTargetCurrent != null && !aTargetCurrent!!.contains(aView, event))) {
                    if (!aTargetIgnore) {
                        val dragEventExited = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData)
                        // Refusing EXITED also puts the adapter on the ignore list.
                        aTargetIgnore = !aTargetCurrent!!.onDragEvent(dragEventExited)
                        setDragDrawableState(dragEventExited.newState)
                        dragEventExited.recycle()
                        if (aTargetIgnore) {
                            aIgnoreAdapters.add(aTargetCurrent!!)
                        }
                    }
                    aTargetCurrent = null
                    setDragDrawableState(DISABLED_STATE_SET)
                }
                // A new target goes through three gates in order: the ignore list, then accepts,
                // then the ENTERED return value. Null drag data counts as refusal without calling
                // accepts.
                if (aTargetCurrent == null) {
                    aTargetCurrent = adapterTouched
                    if (adapterTouched != null) {
                        aTargetIgnore = aIgnoreAdapters.contains(adapterTouched)
                        if (!aTargetIgnore) {
                            aTargetIgnore = if (aDragData != null) !aTargetCurrent!!.accepts(aDragData) else true
                            if (!aTargetIgnore) {
                                val dragEventEntered = DragEvent.obtain(DragEvent.ACTION_DRAG_ENTERED, aDragData)
                                aTargetIgnore = !aTargetCurrent!!.onDragEvent(dragEventEntered)
                                setDragDrawableState(dragEventEntered.newState)
                                dragEventEntered.recycle()
                            }
                            if (aTargetIgnore) {
                                aIgnoreAdapters.add(aTargetCurrent!!)
                            }
                        }
                        if (aTargetIgnore) {
                            setDragDrawableState(DISABLED_STATE_SET)
                        } else {
                            setDragDrawableState(ENABLED_STATE_SET)
                        }
                    }
                }
                // LOCATION goes out on every move while the target accepts. A false return ignores
                // the target and sends it EXITED at once; the return value of that EXITED is not
                // used.
                if (!aTargetIgnore && aTargetCurrent != null) {
                    val dragEventLocation = DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, aDragData)
                    putLocation(dragEventLocation, aTargetCurrent?.aView, event)
                    aTargetIgnore = !aTargetCurrent!!.onDragEvent(dragEventLocation)
                    setDragDrawableState(dragEventLocation.newState)
                    dragEventLocation.recycle()
                    if (aTargetIgnore) {
                        aIgnoreAdapters.add(aTargetCurrent!!)
                        val dragEventExited = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData)
                        aTargetCurrent!!.onDragEvent(dragEventExited)
                        setDragDrawableState(dragEventExited.newState)
                        dragEventExited.recycle()
                        setDragDrawableState(DISABLED_STATE_SET)
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Only an accepting target gets DROP, and its return value is the drop result
                // given to each ENDED event.
                if (aTargetCurrent != null && !aTargetIgnore) {
                    val dragEventDrop = DragEvent.obtain(DragEvent.ACTION_DROP, aDragData)
                    putLocation(dragEventDrop, aTargetCurrent?.aView, event)
                    aTargetDrop = aTargetCurrent!!.onDragEvent(dragEventDrop)
                    dragEventDrop.recycle()
                }
                if (aTargetCurrent != null && !aTargetIgnore) {
                    val dragEventEnded = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData)
                    dragEventEnded.result = aTargetDrop
                    aTargetCurrent?.onDragEvent(dragEventEnded)
                    dragEventEnded.recycle()
                }
                // The adapter that started the drag also gets the end event with the drop result,
                // unless it is the current target and got it above, so no adapter receives it twice.
                if (aTargetStart != null && (aTargetStart !== aTargetCurrent || aTargetIgnore)) {
                    val dragEventEnded = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData)
                    dragEventEnded.result = aTargetDrop
                    aTargetStart?.onDragEvent(dragEventEnded)
                    dragEventEnded.recycle()
                }
                // Undoes startDrag: puts back the saved delegate, clears the ignore set and
                // removes the drag view. The cast assumes the drag view's parent is a ViewGroup.
                aView?.setTouchDelegate(aSavedTouchDelegate)
                aSavedTouchDelegate = null
                aIgnoreAdapters.clear()
                aDragView?.let {
                    (it.getParent() as ViewGroup).removeView(it)
                }
                aDragView = null
                aTargetCurrent = null
                aTargetStart = null
                return true
            }
            // Sends no DROP. aTargetDrop keeps the false set by startDrag, so every ENDED event
            // reports failure.
            MotionEvent.ACTION_CANCEL -> {
                if (aTargetCurrent != null && !aTargetIgnore) {
                    val dragEventEnded = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData)
                    dragEventEnded.result = aTargetDrop
                    aTargetCurrent?.onDragEvent(dragEventEnded)
                    dragEventEnded.recycle()
                }
                if (aTargetStart != null && (aTargetStart !== aTargetCurrent || aTargetIgnore)) {
                    val dragEventEnded = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData)
                    dragEventEnded.result = aTargetDrop
                    aTargetStart?.onDragEvent(dragEventEnded)
                    dragEventEnded.recycle()
                }
                aView?.setTouchDelegate(aSavedTouchDelegate)
                aSavedTouchDelegate = null
                aIgnoreAdapters.clear()
                aDragView?.let {
                    (it.getParent() as ViewGroup).removeView(it)
                }
                aDragView = null
                aTargetCurrent = null
                aTargetStart = null
                return true
            }
            else -> return false
        }
    }

    /**
     * Turns event coordinates, which are relative to the dragging adapter's view, into the target
     * view's content coordinates by adding the target's scroll and the offset between the two view
     * origins. Example: source origin (100,200), target origin (40,50), event (10,20), target
     * scrollY 30 gives x=10+0+60=70 and y=20+30+150=200. If either view is not visible, x and y
     * are left as obtain set them.
     */
    private fun putLocation(dragEvent: DragEvent, view: View?, event: MotionEvent) {
        if (aView != null && view != null) {
            if (aView != view) {
                if (aView!!.getGlobalVisibleRect(aRect, aPoint1) && view.getGlobalVisibleRect(aRect, aPoint2)) {
                    dragEvent.x = event.x.toInt() + view.scrollX + (aPoint1.x - aPoint2.x)
                    dragEvent.y = event.y.toInt() + view.scrollY + (aPoint1.y - aPoint2.y)
                }
            } else {
                dragEvent.x = event.x.toInt() + view.scrollX
                dragEvent.y = event.y.toInt() + view.scrollY
            }
        }
    }

    /**
     * Uses the event's coordinates as the start position.
     */
    fun startDrag(data: IDragData?, view: View?, event: MotionEvent, drawable: Drawable, offsetX: Int = 0, offsetY: Int = 0) = startDrag(data, view, event.x.toInt(), event.y.toInt(), drawable, offsetX, offsetY)

    /**
     * Saves the delegate before replacing it so UP/CANCEL can restore it. Disallowing interception
     * keeps parent ViewGroups from taking the move events.
     */
    fun startDrag(data: IDragData?, view: View?, x: Int, y: Int, drawable: Drawable, offsetX: Int = 0, offsetY: Int = 0) {
        // Setup and start dragging
        aSavedTouchDelegate = aView?.getTouchDelegate()
        aView?.setTouchDelegate(DragTouchBridge(this))
        if (aView is ViewGroup) {
            (aView as ViewGroup).requestDisallowInterceptTouchEvent(true)
        }
        aDragData = data
        // Uses the given root, or else the ViewGroup that ViewUtil.findViewByClass returns for the
        // view's root view. Without one, no drag view is shown, but events are still sent.
        val root = aRoot ?: aView?.getRootView()?.let {
            ViewUtil.findViewByClass(it, ViewGroup::class.java)
        }
        if (root != null) {
            aDragView = DrawableView(aView?.getContext() ?: root.context)
            aDragDrawableOffsetX = offsetX
            aDragDrawableOffsetY = offsetY
            aDragDrawable = drawable
            aDragView!!.setDrawable(drawable)
            // Width and height -1 (MATCH_PARENT) make the drag view fill the root. The drawable
            // keeps bounds at 0,0 with its intrinsic size and is moved only by scrolling the drag
            // view.
            root.addView(aDragView, -1, -1)
            aDragDrawable?.setBounds(0, 0, aDragDrawable!!.getIntrinsicWidth(), aDragDrawable!!.getIntrinsicHeight())
            view?.also { setDragDrawableBounds(it, x, y) }
        }
        aTargetDrop = false
        // The dragging adapter gets DRAG_STARTED itself. Only a true return makes it aTargetStart,
        // which later gets DRAG_ENDED.
        val dragEventStarted = DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, data)
        if (onDragEvent(dragEventStarted)) {
            aTargetStart = this
            setDragDrawableState(ENABLED_STATE_SET)
        }
        dragEventStarted.recycle()
    }

    /**
     * Fixed-arity forms that pass zero for the missing offsets.
     */
    fun startDrag(data: IDragData?, view: View?, x: Int, y: Int, drawable: Drawable) = startDrag(data, view, x, y, drawable, 0, 0)

    fun startDrag(data: IDragData?, view: View?, x: Int, y: Int, drawable: Drawable, offsetX: Int) = startDrag(data, view, x, y, drawable, offsetX, 0)

    fun startDrag(data: IDragData?, view: View?, event: MotionEvent, drawable: Drawable) = startDrag(data, view, event, drawable, 0, 0)

    fun startDrag(data: IDragData?, view: View?, event: MotionEvent, drawable: Drawable, offsetX: Int) = startDrag(data, view, event, drawable, offsetX, 0)

    /**
     * Ignores a null state set, and does nothing while no drawable is set.
     */
    private fun setDragDrawableState(stateSet: IntArray?) {
        if (stateSet != null && aDragDrawable != null) {
            aDragDrawable!!.setState(stateSet)
        }
    }

    /**
     * Puts the drawable at the touch point plus the offsets by scrolling the drag view by minus
     * that point in its own frame. Example: view origin (100,200), touch (10,20), offset (-5,-5),
     * drag view origin (0,50) with no scroll gives a point of (105,165) and scrollTo(-105,-165).
     */
    private fun setDragDrawableBounds(view: View, x: Int, y: Int) {
        if (aDragDrawable != null && view.getGlobalVisibleRect(aRect, aPoint1)) {
            // Get DragView relative scroll value
            val dragView = aDragView
            // When the drag view itself is not visible, its parent's global origin is used
            // instead. The method gives up if that parent is not visible either.
            if (dragView != null && !dragView.getGlobalVisibleRect(aRect, aPoint2)) {
                val parentView = dragView.getParent() as? View
                if (parentView != null && !parentView.getGlobalVisibleRect(aRect, aPoint2)) {
                    return
                }
            } else {
                // Adds the drag view's current scroll back onto its origin, so the new scroll is
                // computed from the unscrolled position.
                aPoint2.x += aDragView?.scrollX ?: 0
                aPoint2.y += aDragView?.scrollY ?: 0
            }
            // Set DrawableView scroll value
            aPoint1.x += x - aPoint2.x + aDragDrawableOffsetX
            aPoint1.y += y - aPoint2.y + aDragDrawableOffsetY
            aDragView?.scrollTo(-aPoint1.x, -aPoint1.y)
        }
    }

    /**
     * Reads an Int tag from the adapter's view. Views without one get -1, so any tag of 0 or more
     * ranks above them.
     */
    private fun getViewDragElevation(adapter: DragAdapter): Int {
        val view = adapter.aView
        if (view?.getTag(R.id.drag_adapter_view_layer_elevation) is Int) {
            return view.getTag(R.id.drag_adapter_view_layer_elevation) as Int
        }
        return -1
    }

    /**
     * Insertion sort by descending elevation. Equal elevations keep their input order because only
     * a strictly greater value is inserted earlier. Example: elevations 2, -1, 5 give 5, 2, -1.
     */
    private fun sortAdapterListByViewElevation(list: List<DragAdapter>): MutableList<DragAdapter> {
        val sortedList: MutableList<DragAdapter> = ArrayList()
        for (adapter in list) {
            if (sortedList.size == 0) {
                sortedList.add(adapter)
            } else {
                var inserted = false
                for (i in sortedList.indices) {
                    val e = sortedList.get(i)
                    if (getViewDragElevation(adapter) > getViewDragElevation(e)) {
                        sortedList.add(i, adapter)
                        inserted = true
                        break
                    }
                }
                if (!inserted) {
                    sortedList.add(adapter)
                }
            }
        }
        return sortedList
    }

    /**
     * Collects every registered adapter whose area contains the touch. One hit is returned
     * directly. With several hits, the highest elevation wins when aUseViewElevation is set.
     * Otherwise containsDirect is true only for the adapter whose view is the dragging view, so
     * that adapter is returned if the touch is inside its own visible rect, and null if not.
     */
    private fun findTargetAdapter(event: MotionEvent): DragAdapter? {
        val foundList: MutableList<DragAdapter> = ArrayList()
        aDragAdapters?.let {
            for (dragAdapterRef in it.values) {
                val dragAdapter = dragAdapterRef.get()
                if (dragAdapter != null && dragAdapter.contains(aView, event)) {
                    foundList.add(dragAdapter)
                }
            }
        }
        if (foundList.size == 1) {
            return foundList.get(0)
        } else if (foundList.isNotEmpty()) {
            if (aUseViewElevation) {
                // sort list to prioritize dragAdapter above other dragAdapter
                return sortAdapterListByViewElevation(foundList)[0]
            } else {
                // Search for a target in the direct list
                for (dragAdapter in foundList) {
                    if (dragAdapter.containsDirect(aView, event)) {
                        return dragAdapter
                    }
                }
            }
        }
        return null
    }

    // Check if touch event is in the visible range of this adapter's view
    // (Optionally ignoring the vertical position)
    private fun contains(view: View?, event: MotionEvent): Boolean {
        if (aView != null && aView!!.isShown()) {
            if (aView == view) {
                if (view != null && view.getLocalVisibleRect(aRect)) {
                    // Position in layer
                    if (aRect.contains(event.x.toInt(), event.y.toInt())) {
                        return true
                    }
                    // OutOfLayerY
                    if (view.getTag(R.id.drag_adapter_view_ignore_vertical_offset) is Boolean) {
                        if ((view.getTag(R.id.drag_adapter_view_ignore_vertical_offset) as Boolean)) {
                            return (aRect.left <= event.x && aRect.right >= event.x)
                        }
                    }
                }
            } else if (view != null) {
                if (view.getGlobalVisibleRect(aRect, aPoint2)) {
                    if (aView!!.getGlobalVisibleRect(aRect, aPoint1)) {
                        aRect.offsetTo(aPoint1.x - aPoint2.x, aPoint1.y - aPoint2.y)
                        return aRect.contains(event.x.toInt(), event.y.toInt())
                    }
                }
            }
        }
        return false
    }

    // Check if touch event in local visible range
    private fun containsDirect(view: View?, event: MotionEvent): Boolean {
        if (aView != null && aView!!.isShown()) {
            if (aView == view) {
                if (view != null && view.getLocalVisibleRect(aRect)) {
                    if (aRect.contains(event.x.toInt(), event.y.toInt())) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Called once each time the drag enters this adapter. A false return makes it ignored until
     * the drag ends.
     */
    abstract fun accepts(data: IDragData?): Boolean

    /**
     * A false return from ENTERED, EXITED or LOCATION makes this adapter ignored. The DROP return
     * becomes the drop result, and the STARTED return decides whether the start adapter gets
     * ENDED. ENDED's return value is not used.
     */
    abstract fun onDragEvent(event: DragEvent?): Boolean

    /**
     * Sends all touch events the view hands to its delegate straight to bridgeTouchEvent, with no
     * bounds check.
     */
    private class DragTouchBridge(private val aAdapter: DragAdapter) : TouchDelegate(EMPTY_RECT, aAdapter.aView) {

        override fun onTouchEvent(event: MotionEvent): Boolean {
            return aAdapter.bridgeTouchEvent(event)
        }
    }
}
