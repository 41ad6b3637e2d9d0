package de.evlator.tele.ui

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import androidx.collection.LongSparseArray
import androidx.core.view.ViewCompat

import de.evlator.tele.broadcast.matrix.ICursorListener
import de.evlator.tele.broadcast.matrix.IMatrixCursor
import de.evlator.tele.broadcast.matrix.IMatrixElement
import de.evlator.tele.broadcast.matrix.IMatrixScrollListener
import de.evlator.tele.util.Array
import de.evlator.tele.util.GraphicUtils
import de.evlator.tele.util.LongSet

/**
 * ViewGroup whose children come from the cursor's iterator. Each child is keyed by itemId and
 * recycled through a stack, and adjust() places them rather than onLayout(). Subclasses supply the
 * views through getView().
 */
abstract class AbstractCursorMatrixView<V : Any, T : IMatrixCursor<V>>
/**
 * Creates an AbstractCursorView with the given context.
 * @param context the context.
 */
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr),
    ICursorListener {
    /**
     * Scroller für Flings.
     */
    private var aScroller: IScroller?
    /**
     * Länge für ein Drag.
     */
    private var aTouchDragSlop: Int
    /**
     * Maximalgeschwindigkeit für ein Fling.
     */
    private var aVelocityMax: Int

    /**
     * Geschwindigkeitstracker für Flings.
     */
    private var aVelocityTracker: VelocityTracker? = null

    /**
     * Cursor für die TV-Sendeplaneinträge
     */
    private var aCursor: T? = null

    /**
     * Gesetzt zwischen start und stop von Layouting, damit kein Rekursives Requestlayout ausgelöst wird.
     */
    private var aBlockLayoutRequests: Boolean = false

    /**
     * Gesetzt zwischen onAttachedToWindow und onDetachedFromWindow. Damit wird das Attach und Detach des Cursors dokumentiert.
     */
    private var aAttachedToWindow: Boolean = false

    /**
     * Wird benachrichtigt, wenn ein Scrollvorgang durch Ziehen beginnt.
     */
    var matrixScrollListener: IMatrixScrollListener? = null

    /**
     * Ort mit dem Menschen auf das Display diesen Views tippt.
     */
    private val aTouchPoint = PointF()

    /**
     * Gesetzt, solange ein Drag läuft.
     */
    protected var aTouchDrag: Boolean = false

    /**
     * Gesetzt, wenn der Inhalt größer als die View ist und daher gezogen werden kann.
     */
    private var aTouchDragEnabled: Boolean = false

    /**
     * Gesetzt, wenn aus der aktuellen Berührung kein Drag werden soll.
     */
    private var aTouchIgnoreCurrent: Boolean = false

    /**
     * Views der aktuell angezeigten Elemente, nach ItemId.
     */
    private val aItemViews = LongSparseArray<View>()

    /**
     * Gibt an, welche Views momentan nicht benötigt werden.
     */
    private val aRecycleViews = Array<View>()

    /**
     * In adjust() berührte ItemIds.
     */
    private val aTouchedItems = LongSet()

    /**
     * Der Cursor der Matrix.
     */
    open var matrixCursor: T?
        get() = this.aCursor
        set(newCursor) {
            val oldCursor = this.aCursor
            // Identity check, so assigning the same cursor again does not register the listener
            // twice.
            if (oldCursor !== newCursor) {
                // Den bekannten Cursor entfernen.
                if (oldCursor != null) {
                    // The old cursor is unhooked, and detached if it was attached, before being
                    // replaced, so it never calls back into this view.
                    oldCursor.removeCursorListener(this)
                    if (aAttachedToWindow) {
                        oldCursor.detach()
                    }
                }

                // Neuen Cursor merken und einhaken
                aCursor = newCursor
                if (newCursor != null) {
                    newCursor.addCursorListener(this)

                    // Attach only while on a window. Otherwise onAttachedToWindow() attaches it
                    // later, which keeps attach and detach paired.
                    if (aAttachedToWindow) {
                        newCursor.attach(getContext())
                    }
                }
            }
        }

    init {
        val config = ViewConfiguration.get(context)
        aTouchDragSlop = config.getScaledTouchSlop()
        aVelocityMax = config.getScaledMaximumFlingVelocity()
        // Created once here. The touch and fling code below dereferences it with !!, relying on it
        // never being null.
        aScroller = ScrollerCompat.createScroller(getContext(), true)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Child positions depend on the view size, so they are rebuilt on every size change.
        adjust()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        aAttachedToWindow = true
        aCursor?.attach(getContext())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        aAttachedToWindow = false
        // A running fling is ended on detach so the stall flag set in onFlingStart() is cleared
        // again.
        if (aScroller?.isFinished == false) {
            aScroller!!.forceFinished(true)
            onFlingStop()
        }
        aTouchDrag = false
        aCursor?.detach()
    }

    /**
     * Meldet den Beginn eines Flings an den GlobalStallUpdateService.
     */
    protected fun onFlingStart() {
        // Every call must be matched by onFlingStop(), or the stall stays set for this view.
        GlobalStallUpdateService.setStall(this, true)
    }

    protected fun onFlingStop() {
        GlobalStallUpdateService.setStall(this, false)
    }

    override fun onCursorRefresh() {
        ViewCompat.postInvalidateOnAnimation(this)
        adjust()
    }

    override fun onCursorReset() {
        if (aScroller?.isFinished == false) {
            aScroller!!.forceFinished(true)
            onFlingStop()
        }
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun computeScroll() {
        val cursor = aCursor

        if (cursor != null) {
            // Berechnet auf Basis der Scroller-Klasse, in welche Richtung Inhalte verschoben werden müssen. Dann wird
            // nach X und Y-Richtung verschoben.
            if (aScroller?.computeScrollOffset() == true) {
                // The scroller hands out deltas since the last frame, which are applied to the
                // cursor's viewport rather than to the view directly.
                val x = aScroller!!.currDeltaX
                val y = aScroller!!.currDeltaY
                if (x != 0 || y != 0) {
                    // Lässt sich der Viewport des Cursors nicht mehr verschieben, wird der Fling beendet.
                    if (!cursor.moveViewPortBy(x, y)) {
                        aScroller!!.forceFinished(true)
                        onFlingStop()
                    } else if (aScroller!!.isFinished) {
                        onFlingStop()
                    } else {
                        ViewCompat.postInvalidateOnAnimation(this)
                    }
                } else if (!aScroller!!.isFinished) {
                    ViewCompat.postInvalidateOnAnimation(this)
                } else {
                    onFlingStop()
                }
            }

            // Falls die View nicht an der richtigen Stelle liegen sollte, wird diese natürlich
            // an die richtige Stelle geschoben.
            val x = cursor.primaryViewPortPosition
            val y = cursor.secondaryViewPortPosition
            if (scrollX != x || scrollY != y) {
                scrollTo(x, y)
            }
        } else {
            // Ohne Cursor wird ein laufender Fling beendet.
            if (aScroller != null && !aScroller!!.isFinished) {
                aScroller!!.forceFinished(true)
                onFlingStop()
            }
        }

        super.computeScroll()
        adjust()
    }

    override fun onViewPortChanged() {
        val cursor = aCursor

        // Dragging is allowed only if the content exceeds the view on either axis. For example,
        // content 3000 px wide in a 1080 px view can be dragged.
        aTouchDragEnabled =
                (cursor != null && (cursor.primaryContentSize > getWidth() || cursor!!.secondaryContentSize > getHeight()))

        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The tracker is created lazily and recycled on UP and CANCEL, so each gesture gets a
        // fresh one.
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain()
        }
        aVelocityTracker!!.addMovement(event)

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_CANCEL -> {
                if (aVelocityTracker != null) aVelocityTracker!!.recycle()
                aVelocityTracker = null
                aTouchDrag = false
                aTouchIgnoreCurrent = false
            }
            MotionEvent.ACTION_UP -> {
                if (aVelocityTracker != null) aVelocityTracker!!.recycle()
                aVelocityTracker = null
                aTouchDrag = false
                aTouchIgnoreCurrent = false
            }
            MotionEvent.ACTION_DOWN -> {
                aTouchPoint.set(event.x, event.y)

                var intercept = false
                // interceptTouchAt() returns true by default, so every down is then taken from the
                // children and handled in onTouchEvent().
                if (interceptTouchAt(aTouchPoint.x, aTouchPoint.y)) {
                    requestDisallowInterceptTouchEvent(true)
                    intercept = true
                }

                // A touch during a fling stops the fling and goes on as a drag, so neither a child
                // nor handleTouchAt() takes it as a tap.
                if (!aScroller!!.isFinished) {
                    aScroller!!.forceFinished(true)
                    onFlingStop()
                    aTouchDrag = true
                    return true
                } else if (intercept) {
                    return true
                }
            }
            // A drag begins only after moving at least the touch slop away from the down point.
            MotionEvent.ACTION_MOVE -> if (!aTouchIgnoreCurrent && aTouchDragEnabled && GraphicUtils.distance(aTouchPoint, event) >= aTouchDragSlop) {
                if (matrixScrollListener != null) {
                    matrixScrollListener!!.onMatrixScrollStart()
                }

                aTouchDrag = true
                requestDisallowInterceptTouchEvent(true)
                // Reset to the current point so the first drag step does not jump by the slop
                // distance.
                aTouchPoint.set(event.x, event.y)
                return true
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain()
        }
        aVelocityTracker!!.addMovement(event)

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_MOVE -> {
                if (aTouchDrag) {
                    // Deltas are truncated to whole pixels. Only the applied part is taken from
                    // the touch point, so fractions carry over. For example, 100.0 to 97.6 moves 2
                    // px, the point becomes 98.0, and 0.4 remains for the next move.
                    val x = (aTouchPoint.x - event.x).toInt()
                    val y = (aTouchPoint.y - event.y).toInt()

                    if (x != 0 || y != 0) {
                        aTouchPoint.x -= x.toFloat()
                        aTouchPoint.y -= y.toFloat()

                        val cursor = aCursor
                        if (cursor != null) {
                            if (cursor.moveViewPortBy(x, y)) {
                                ViewCompat.postInvalidateOnAnimation(this)
                            }
                        }
                    }
                } else if (!aTouchIgnoreCurrent && aTouchDragEnabled && GraphicUtils.distance(aTouchPoint, event) >= aTouchDragSlop) {
                    if (matrixScrollListener != null) {
                        matrixScrollListener!!.onMatrixScrollStart()
                    }

                    aTouchDrag = true

                    aTouchPoint.set(event.x, event.y)

                    // Die Ancestors dürfen das Drag nicht abfangen.
                    requestDisallowInterceptTouchEvent(true)
                }
            }

            MotionEvent.ACTION_DOWN -> {
                // Start der Berührung merken
                aTouchPoint.set(event.x, event.y)
            }

            MotionEvent.ACTION_UP -> {
                if (aTouchDrag) {
                    // Velocity is in pixels per second (1000 ms), capped at the system maximum
                    // fling velocity.
                    aVelocityTracker!!.computeCurrentVelocity(1000, aVelocityMax.toFloat())

                    val velocityX = aVelocityTracker!!.xVelocity.toInt()
                    val velocityY = aVelocityTracker!!.yVelocity.toInt()
                    val velocity = Math.abs(velocityX) > 0 ||
                            Math.abs(velocityY) > 0
                    if (velocity && aCursor != null) {
                        // Velocities are negated because moving the finger right moves the
                        // viewport left. Bounds run from 0 to content minus viewport, clamped at
                        // 0. For example, 3000 content and 1000 viewport give 0..2000.
                        aScroller!!.fling(
                            aCursor!!.primaryViewPortPosition, aCursor!!.secondaryViewPortPosition,
                            -velocityX, -velocityY,
                            0,
                            Math.max(0, aCursor!!.primaryContentSize - aCursor!!.primaryViewPortSize),
                            0,
                            Math.max(0, aCursor!!.secondaryContentSize - aCursor!!.secondaryViewPortSize)
                        )
                        onFlingStart()

                        ViewCompat.postInvalidateOnAnimation(this)
                    }
                } else if (interceptTouchAt(aTouchPoint.x, aTouchPoint.y)) {
                    // Finger abgehoben, aber das Tippen erkannt worden?

                    requestDisallowInterceptTouchEvent(true)

                    // Dann das Tippen ausführen.
                    handleTouchAt(aTouchPoint.x, aTouchPoint.y)
                }
                // Touch-Status zurücksetzen.
                if (aVelocityTracker != null) aVelocityTracker!!.recycle()
                aVelocityTracker = null
                aTouchDrag = false
                aTouchIgnoreCurrent = false
            }

            MotionEvent.ACTION_CANCEL -> {
                if (aVelocityTracker != null) aVelocityTracker!!.recycle()
                aVelocityTracker = null
                aTouchDrag = false
                aTouchIgnoreCurrent = false
            }
        }

        // Alle Touch-Events werden konsumiert.
        return true
    }

    /**
     * Verhindert, dass aus der aktuellen Berührung ein Drag wird.
     */
    protected fun requestIgnoreCurrentTouch() {
        // Holds only until the next UP or CANCEL, which reset the flag.
        aTouchDrag = false
        aTouchIgnoreCurrent = true
    }

    /**
     * Positioniert alle Childviews im EPG entsprechend der Daten des Cursors. Views werden recycled.
     */
    private fun adjust() {
        // Re-entry guard. addView() and removeView() inside would otherwise trigger
        // requestLayout() and nested adjust() calls.
        if (aBlockLayoutRequests) {
            return
        }

        aBlockLayoutRequests = true

        try {
            val fItemViews = aItemViews
            val fEntries = aRecycleViews

            // Without a cursor, every child goes to the recycle stack. They are removed below and
            // the stack is emptied at the end.
            if (aCursor == null) {
                var i = fItemViews.size() - 1
                while (i >= 0) {
                    fEntries.push(fItemViews.valueAt(i))
                    --i
                }
                fItemViews.clear()
            }

            // Vorbereitung für die Schleife
            preAdjust(fItemViews, fEntries)

            if (aCursor != null) {
                val fTouchedItems = aTouchedItems

                // Position aller Views im EPG setzen.
                val fIterator = aCursor!!.iterator()
                var fData: IMatrixElement<V>
                while (fIterator != null && fIterator.hasNext()) {
                    // Daten von der aktuellen Position des Iterators holen
                    fData = fIterator.next() as IMatrixElement<V>

                    val fId = fData.getItemId()
                    val fPosition = fItemViews.indexOfKey(fId)

                    var fCurrent: View?
                    if (fPosition < 0) {
                        if (fEntries.isEmpty()) {
                            fCurrent = null
                        } else {
                            // Only peeked. The view leaves the stack only if getView() actually
                            // reuses it (see pop below).
                            fCurrent = fEntries.peek()
                        }
                    } else {
                        fCurrent = fItemViews.valueAt(fPosition)
                    }

                    // View erzeugen (oder recyclen)
                    val fView = getView(fCurrent, fData)

                    // Prüfen, ob View übernommen oder ausgetauscht wurde
                    if (fCurrent !== fView) {
                        // Da die View ausgetauscht wurde, wird diese als Recyclable markiert (sofern noch nicht geschehen), dann wird diese in die ViewGroup eingefügt.
                        // Anschließend wird im richtigen Slot des Arrays die View eingetragen.
                        if (fCurrent != null) {
                            // A replaced view is pushed only if it was mapped. A view taken from
                            // the stack is still on it.
                            if (fPosition >= 0) {
                                fEntries.push(fCurrent)
                            }
                        }

                        addView(fView, -1, generateDefaultLayoutParams())

                        if (fPosition >= 0) {
                            fItemViews.setValueAt(fPosition, fView)
                        } else {
                            fItemViews.put(fId, fView)
                        }
                    } else if (fPosition < 0) {
                        // View wurde übernommen, nun aber nicht mehr recyclen
                        if (fView.parent == null) {
                            addView(fView, -1, fView.layoutParams)
                        }

                        fItemViews.put(fId, fView)
                        fEntries.pop()
                    }

                    // Als berührt markieren.
                    fTouchedItems.add(fId)
                }

                // Haben wir zu viel geholt?
                var i = fItemViews.size() - 1
                while (i >= 0) {
                    if (!fTouchedItems.has(fItemViews.keyAt(i))) {
                        fEntries.push(fItemViews.valueAt(i))
                        fItemViews.removeAt(i)
                    }
                    --i
                }

                fTouchedItems.clear()
            }

            // Recyclebare aus der ViewGroup entfernen
            run {
                // Recycled views are detached but kept on the stack for the next pass, unless
                // there is no cursor.
                var i = fEntries.size() - 1
                while (i >= 0) {
                    val fEntry = fEntries.get(i)!!
                    if (fEntry.parent != null) {
                        removeView(fEntry)
                    }
                    --i
                }
            }

            // Aufräumarbeiten nach der Schleife
            postAdjust(fItemViews)

            if (aCursor == null) {
                fEntries.clear()
            }
        } finally {
            // Reset even if getView() or a hook throws, so layout requests are not blocked
            // forever.
            aBlockLayoutRequests = false
        }
    }

    override fun requestLayout() {
        // Suppressed while adjust() runs, since adjust() itself positions the children.
        if (!aBlockLayoutRequests) {
            super.requestLayout()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Beim Layoutvorgang passiert nichts, das macht bereits adjust().
    }

    /**
     * Erzeugt oder recycelt ein View und bereitet alles vor, so dass das View im Layout korrekt angezeigt wird.
     *
     * @param view ein View, das wiederverwendet werden kann, oder null, wenn noch keines vorhanden ist.
     * @param element das Eintrag an der aktuellen Position.
     *
     * @return das übergebene View oder aber ein neues View. Darf nicht null sein, ein leeres View ist aber ok!
     */
    protected abstract fun getView(view: View?, element: IMatrixElement<V>): View

    /**
     * Wird vor dem Aufbau der View ausgeführt um Vorbereitungen treffen zu können. Der Aufruf ist unabhängig vom Cursor.
     *
     * @param itemViews Map mit den bereits indizierten Items (Mapping von ItemId auf View).
     * @param recycleViews Array mit den Views, die neu zugeordnet werden können.
     */
    protected abstract fun preAdjust(itemViews: LongSparseArray<View>, recycleViews: Array<View>)

    /**
     * Wird nach dem Aufbau der View ausgeführt um Nacharbeiten ausführen zu können. Der Aufruf ist unabhängig vom Cursor.
     *
     * @param itemViews Map mit alles indizierten Items (Mapping von ItemId auf View).
     */
    protected abstract fun postAdjust(itemViews: LongSparseArray<View>)

    /**
     * Wird beim Berühren der Anzeigefläche ausgeführt. Über den Return-Wert wird bestimmt,
     * ob die Berührung von dieser View abgefangen und als Tippen behandelt wird.
     *
     * @param posX X-Koordinate des Touch-Events.
     * @param posY Y-Koordinate des Touch-Events.
     *
     * @return true, wenn die Berührung abgefangen werden soll.
     */
    protected open fun interceptTouchAt(posX: Float, posY: Float): Boolean {
        // Default: every touch is intercepted and counts as a possible tap.
        return true
    }

    /**
     * Wird beim Berühren der Anzeigefläche ausgeführt.
     *
     * @param posX X-Koordinate des Touch-Events.
     * @param posY Y-Koordinate des Touch-Events.
     */
    protected open fun handleTouchAt(posX: Float, posY: Float) {
    }
}
