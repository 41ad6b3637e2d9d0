/*
 * Lays out and draws a scrollable grid of broadcast cells whose positions and sizes come from a
 * matrix cursor. Once the view has a size and the cursor has a query, configureCursor gives the
 * cursor pixel sizes for an hour, a row and the view port. getView turns a cursor element into a
 * measured and laid-out TextView cell, and postAdjust reports the empty state only when it
 * changes. Touches pass a gesture detector for long presses before handleTouchAt acts on taps, and
 * the longPressed flag keeps a handled long press from also counting as a tap. dispatchDraw draws
 * the cells, then the now line, hour header and row labels over them.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.collection.LongSparseArray
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.matrix.BroadcastMatrixCursor
import de.evlator.tele.broadcast.matrix.IMatrixElement
import de.evlator.tele.model.DataSelector
import de.evlator.tele.session.Session
import de.evlator.tele.util.Array
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The landscape program grid: time runs along the hour axis, one row per channel (or, with a
 * channel chosen, one row per day). The cursor delivers the broadcasts in its view port; each is
 * a cell at the cursor's position. A sidebar on the left names the rows, a header on top shows
 * the hours, and a line marks the current time. Tapping a cell opens the broadcast, a long press
 * remembers it, tapping the sidebar picks the channel or day.
 */
class BroadcastMatrixView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractCursorMatrixView<Broadcast, BroadcastMatrixCursor>(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * Pixel sizes come from the dp constants, truncated toward zero; e.g. at density 2 an hour
     * spans 480 px and a row 112 px.
     */
    private val hourSize = (HOUR_SIZE_DP * density).toInt()
    private val rowSize = (ROW_SIZE_DP * density).toInt()
    private val sidebarWidth = (SIDEBAR_WIDTH_DP * density).toInt()
    private val headerHeight = (HEADER_HEIGHT_DP * density).toInt()

    /**
     * Where the chosen time sits in the view port, relative to its middle: a quarter of the view
     * port to the left, so the programs after it stay in sight.
     */
    var hourPositionShift = 0
        private set

    private var onBroadcastClickListener: IOnBroadcastClickListener? = null
    private var onSidebarClickListener: IOnMatrixViewSidebarClickListener? = null
    var onEmptyListener: IOnEmptyListener? = null

    private var loading = false
    /**
     * Null until the first check, so the first postAdjust always reports, whichever way it turns
     * out.
     */
    private var empty: Boolean? = null
    /**
     * The genre mask last applied to the cells' alpha; dispatchDraw compares against it to notice
     * a changed genre selection.
     */
    private var genreMask = 0
    /**
     * Set when a long press was accepted and cleared on each ACTION_DOWN; while set, handleTouchAt
     * ignores the touch.
     */
    private var longPressed = false

    private val textColor: Int
    private val backgroundColor: Int
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint()
    private val nowPaint = Paint().apply { color = Color.RED; strokeWidth = 2f * density }
    /**
     * Both formats use the fixed zone from the companion, so times and days show in that zone
     * whatever the device's zone is.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.GERMAN).apply { timeZone = REMOTE_TIME_ZONE }
    private val dayFormat = SimpleDateFormat("EE dd.MM.", Locale.GERMAN).apply { timeZone = REMOTE_TIME_ZONE }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // No long-press action while the touch is dragging.
            if (aTouchDrag) return
            val view = findCellAt(e.x, e.y) ?: return
            val broadcast = view.tag as? Broadcast ?: return
            // The tap is suppressed only when the listener accepts the long press: longPressed
            // blocks handleTouchAt, and the rest of this touch is marked to be ignored.
            if (onBroadcastClickListener?.onBroadcastLongClicked(broadcast.id, null, view) == true) {
                longPressed = true
                requestIgnoreCurrentTouch()
            }
        }
    })

    init {
        // Reads the theme's primary text and background colors, falling back to black and white;
        // the typed array must be recycled after reading.
        val attrs2 = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary, android.R.attr.colorBackground))
        textColor = attrs2.getColor(0, Color.BLACK)
        backgroundColor = attrs2.getColor(1, Color.WHITE)
        attrs2.recycle()
        textPaint.color = textColor
        textPaint.textSize = 12f * resources.displayMetrics.scaledDensity
        setWillNotDraw(false)
    }

    fun setOnBroadcastClickListener(listener: IOnBroadcastClickListener?) {
        onBroadcastClickListener = listener
    }

    fun setOnSidebarClickListener(listener: IOnMatrixViewSidebarClickListener?) {
        onSidebarClickListener = listener
    }

    override var matrixCursor: BroadcastMatrixCursor?
        get() = super.matrixCursor
        set(value) {
            super.matrixCursor = value
            // Each new cursor is sized at once; configureCursor returns early until the view is
            // laid out and the cursor has a query.
            configureCursor()
        }

    /**
     * Sizes the cursor again, e.g. after it switched between rows per channel and rows per day.
     */
    fun reconfigureMatrixCursor(cursor: BroadcastMatrixCursor?) {
        // The same instance is only reconfigured, without the setter; another instance goes
        // through the setter, which also configures it.
        if (cursor === matrixCursor) configureCursor() else matrixCursor = cursor
    }

    private fun configureCursor() {
        val cursor = matrixCursor ?: return
        val viewPortWidth = width - sidebarWidth
        val viewPortHeight = height - headerHeight
        // Before the first layout the sizes are zero or negative and nothing is configured;
        // onSizeChanged calls again once the size is known.
        if (viewPortWidth <= 0 || viewPortHeight <= 0 || cursor.query == null) return
        // E.g. width 1000 and sidebar 176 give an 824 px view port and a shift of -206.
        hourPositionShift = -viewPortWidth / 4
        cursor.configure(hourSize, rowSize, viewPortWidth, viewPortHeight, hourPositionShift)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Runs before the base class's onSizeChanged, so the cursor already has the new view port
        // sizes.
        configureCursor()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onLoadingChanged(loading: Boolean) {
        this.loading = loading
        // Only redraws; the empty state follows at the next postAdjust, which never counts a
        // loading cursor as empty.
        postInvalidateOnAnimation()
    }

    override fun getView(view: View?, element: IMatrixElement<Broadcast>): View {
        // Reuses the passed view when it is a TextView, otherwise builds a new cell.
        val cell = view as? TextView ?: createCell()
        val broadcast = element.getItem()
        cell.tag = broadcast
        // A null item gives an empty cell; otherwise start time and the cleaned title if there is
        // one, e.g. "20:15 News".
        cell.text = if (broadcast == null) "" else formatTime(broadcast.time) + " " + (broadcast.titleClean ?: broadcast.title ?: "")
        (cell.background as GradientDrawable).setStroke((density).toInt().coerceAtLeast(1),
            if (broadcast != null) GenreColorHelper.getGenreColor(broadcast).takeIf { it != Color.TRANSPARENT } ?: textColor else textColor)
        cell.alpha = cellAlpha(broadcast)
        // At least one pixel wide, so a zero or negative primary size still yields a visible cell.
        val width = element.getPrimarySize().coerceAtLeast(1)
        // Element positions are relative to the grid; offsetting by sidebar and header places the
        // cell beside the labels.
        val left = sidebarWidth + element.getPrimaryPosition()
        val top = headerHeight + element.getSecondaryPosition()
        // The cell is measured and laid out right here, with exact sizes taken from the cursor's
        // geometry.
        cell.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(element.getSecondarySize(), MeasureSpec.EXACTLY))
        cell.layout(left, top, left + width, top + element.getSecondarySize())
        return cell
    }

    private fun createCell(): TextView = TextView(context).apply {
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        val pad = (4 * density).toInt()
        setPadding(pad, 0, pad, 0)
        background = GradientDrawable().apply { setColor(backgroundColor) }
    }

    /**
     * Dims a cell only when a genre filter is active (mask not 0) and hasSelectedGenre is false;
     * empty cells stay opaque.
     */
    private fun cellAlpha(broadcast: Broadcast?): Float =
        if (broadcast == null || DataSelector.getMultiGenreMask() == 0 || DataSelector.hasSelectedGenre(broadcast)) 1f else DIMMED_ALPHA

    override fun preAdjust(itemViews: LongSparseArray<View>, recycleViews: Array<View>) {
    }

    override fun postAdjust(itemViews: LongSparseArray<View>) {
        val cursor = matrixCursor
        // Empty only with a cursor, nothing loading, a width and no cells; a missing cursor counts
        // as not empty.
        val isEmpty = cursor != null && !loading && width > 0 && itemViews.size() == 0
        // Reports changes only, so the listener is not called on every layout.
        if (isEmpty != empty) {
            empty = isEmpty
            onEmptyListener?.onEmptyChanged(isEmpty)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) longPressed = false
        // The detector sees every event before the base class handles scrolling and taps.
        gestureDetector.onTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    override fun handleTouchAt(posX: Float, posY: Float) {
        if (longPressed) return
        val cursor = matrixCursor ?: return
        // Taps on the hour header do nothing.
        if (posY < headerHeight) return
        if (posX < sidebarWidth) {
            // Row from the content y: a tap at y 200 with header 48, scrollY 300 and 112 px rows
            // gives (200 - 48 + 300) / 112 = 4.
            val row = (posY - headerHeight + scrollY).toInt() / rowSize
            // With days per channel a row stands for a day of the chosen channel, otherwise for a
            // channel.
            if (cursor.query?.isDaysPerChannel == true) {
                onSidebarClickListener?.onDayClicked(cursor.getDay(row))
            } else {
                onSidebarClickListener?.onChannelClicked(cursor.getChannelId(row))
            }
            return
        }
        val cell = findCellAt(posX, posY) ?: return
        val broadcast = cell.tag as? Broadcast ?: return
        onBroadcastClickListener?.onBroadcastClicked(broadcast.id, null, cell)
    }

    /** The cell under a point of the view (not of the content). */
    private fun findCellAt(posX: Float, posY: Float): View? {
        if (posX < sidebarWidth || posY < headerHeight) return null
        // Child bounds are in content coordinates, so the scroll offset is added to the touch
        // point.
        val x = (posX + scrollX).toInt()
        val y = (posY + scrollY).toInt()
        // Tested from last child to first, so where cells overlap the one drawn on top wins.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (x >= child.left && x < child.right && y >= child.top && y < child.bottom) return child
        }
        return null
    }

    override fun dispatchDraw(canvas: Canvas) {
        val mask = DataSelector.getMultiGenreMask()
        // The genre filter changed since the last draw, so the alpha of every existing cell is
        // refreshed; getView sets it only when a cell is bound.
        if (mask != genreMask) {
            genreMask = mask
            for (i in 0 until childCount) getChildAt(i).let { it.alpha = cellAlpha(it.tag as? Broadcast) }
        }
        // Cells first, so the now line, header and sidebar are drawn over them.
        super.dispatchDraw(canvas)
        val cursor = matrixCursor?.takeIf { it.query != null } ?: return
        // The canvas is in content coordinates; offsetting by scrollX and scrollY keeps header and
        // sidebar fixed on screen.
        val left = scrollX.toFloat()
        val top = scrollY.toFloat()

        // current time
        val now = cursor.nowViewPortPosition
        // Int.MIN_VALUE means the current time has no position in the view port.
        if (now != Int.MIN_VALUE) {
            val x = sidebarWidth + now.toFloat()
            canvas.drawLine(x, top + headerHeight, x, top + height, nowPaint)
        }

        // header with the full hours
        fillPaint.color = backgroundColor
        canvas.drawRect(left, top, left + width, top + headerHeight, fillPaint)
        val timeIn = cursor.timeIn
        // Pixels from the time at the view port start to the next full hour: timeIn 9000 gives
        // 3600 - 1800 = 1800 s, times 480 / 3600 = 240 px; at an exact hour the outer % 3600 gives
        // 0 rather than a full hour.
        val firstHour = ((3600 - timeIn % 3600) % 3600) * hourSize / 3600
        // Steps back to the last full hour at or before the view port position, with floorDiv also
        // rounding negative differences down: position 1000, firstHour 240, hourSize 480 give 240
        // + 1 * 480 = 720.
        var x = firstHour + (cursor.primaryViewPortPosition - firstHour).floorDiv(hourSize) * hourSize
        val textY = top + (headerHeight + textPaint.textSize) / 2f
        // Labels go on until one view width past the position, so a label cut at the right edge is
        // still drawn.
        while (x < cursor.primaryViewPortPosition + width) {
            canvas.drawText(formatTime(cursor.getTimeAt(x)), sidebarWidth + x.toFloat() + 4f * density, textY, textPaint)
            x += hourSize
        }

        // sidebar with the channels or days
        canvas.drawRect(left, top, left + sidebarWidth, top + height, fillPaint)
        val byDay = cursor.query?.isDaysPerChannel == true
        // Index of the first row at or above the top of the visible area.
        var row = (top.toInt()) / rowSize
        while (row * rowSize < top + height) {
            val label = if (byDay) {
                // Days are in seconds and are converted to milliseconds for the format; a day of 0
                // or less leaves the row blank.
                cursor.getDay(row).takeIf { it > 0 }?.let { dayFormat.format(it * DateUtils.SECOND_IN_MILLIS) }
            } else {
                // A negative id or an unknown channel leaves the row blank; otherwise the cleaned
                // name is preferred.
                cursor.getChannelId(row).takeIf { it >= 0 }?.let { id -> Session.getChannelById(id)?.let { it.nameClean ?: it.name } }
            }
            // Labels are cut with an ellipsis to the sidebar width minus 4 dp padding on each
            // side.
            if (label != null) {
                val y = headerHeight + row * rowSize + (rowSize + textPaint.textSize) / 2f
                canvas.drawText(TextUtils.ellipsize(label, android.text.TextPaint(textPaint), sidebarWidth - 8f * density, TextUtils.TruncateAt.END).toString(),
                    left + 4f * density, y, textPaint)
            }
            row++
        }
    }

    /**
     * Int seconds times the Long constant give Long milliseconds, so the product cannot overflow
     * an Int.
     */
    private fun formatTime(timeInSeconds: Int): String = timeFormat.format(timeInSeconds * DateUtils.SECOND_IN_MILLIS)

    companion object {
        // Sizes in dp; 240 dp per hour means 4 dp per minute.
        private const val HOUR_SIZE_DP = 240
        private const val ROW_SIZE_DP = 56
        private const val SIDEBAR_WIDTH_DP = 88
        private const val HEADER_HEIGHT_DP = 24
        private const val DIMMED_ALPHA = 0.3f
        private val REMOTE_TIME_ZONE: TimeZone = TimeZone.getTimeZone("Europe/Berlin")
    }
}
