/*
 * Shows a vertical strip of day rows, one per day found in the first row of the bound broadcast
 * data, with a half-height spacer at the top and bottom, and highlights the day at the vertical
 * center. onBroadcastDataUpdate groups broadcasts into DayElement entries. relayout gives each
 * entry a top and bottom and builds its text layout lazily, and onDraw paints backgrounds and
 * text. Scrolling is mirrored with a sibling view: scrollTo forwards positions through
 * remoteScrollTo, and remoteScrollTo maps the sibling's offset back onto day rows using per-day
 * heights from fillThresholdHeights. scrollToFinal keeps a position received from the sibling from
 * being sent back to it.
 */
package de.evlator.tele.ui.highlights

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.text.DynamicLayout
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.AlignmentSpan
import android.util.AttributeSet
import android.view.View

import androidx.core.view.ViewCompat

import com.google.android.material.color.MaterialColors

import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.ui.text.style.TextSizeSpan
import de.evlator.text.style.TypefaceSpan
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.evlator.widget.util.TypefaceUtil
import de.jalvevia.R

import java.util.Calendar
import java.util.Locale

import kotlin.math.max

class HighlightDayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractDayView(context, attrs, defStyleAttr), ISiblingRemoteScrollView {

    companion object {
        private const val ANIMATION_DURATION = 500L

        /**
         * Either a spacer (day and count -1) or a day row. day holds the value from
         * TimeUtil.getDayTimeForHighlights, which buildLayout reads as seconds. top and bottom are
         * content coordinates set by relayout, and the colors start at the defaults and change
         * only through the center animations.
         */
        private class DayElement {
            var day = 0
            var broadcastCountOnDay = 0
            var isSpacer = false
            var top = 0
            var bottom = 0
            var backgroundColor = 0
            var textColor = 0
            var layout: Layout? = null
            var animator: ValueAnimator? = null
        }
    }

    private val dayElements = mutableListOf<DayElement>()

    /**
     * The height the sibling spends on each day, and the running sums of those heights. An empty
     * array marks them as stale, and remoteScrollTo refills them on demand.
     */
    private var convertedHeights = Helper.EMPTY_INT_ARRAY
    private var dayThresholds = Helper.EMPTY_INT_ARRAY
    /**
     * Bottom of the last element, i.e. the total content height. getScrollMaxY subtracts the view
     * height from it.
     */
    private var aBottom = 0

    private val colorBgAnimHighlight: Int
    private val colorBgAnimDefault: Int
    private val colorTextAnimHighlight: Int
    private val colorTextAnimDefault: Int

    private val textPaintDay: TextPaint
    private val spanBold: Any
    private val spanDateSize: Any
    private val spanDateAlign: Any
    /**
     * Element currently drawn with the highlight, compared by identity with getCenterElement on
     * every draw.
     */
    private var centerElement: DayElement? = null
    /**
     * Makes relayout return at once when called while a pass is already running.
     */
    private var relayoutIsRunning = false

    /**
     * Last scroll target derived from the sibling. scrollTo skips notifying the sibling when asked
     * for exactly this value, so a mirrored scroll does not bounce back.
     */
    private var scrollToFinal = 0
    var sibling: ISiblingRemoteScrollView? = null

    private var hasEndSpacer: Boolean
    private var hasStartSpacer: Boolean
    /**
     * Number of spacer elements; subtracting it from dayElements.size gives the number of day
     * rows.
     */
    private var spacerIndexCorrection: Int

    init {
        val resources = resources
        val density = resources.displayMetrics.density
        colorBgAnimHighlight = MaterialColors.getColor(this, R.attr.highlight_day_view_background_highlight)
        colorBgAnimDefault = MaterialColors.getColor(this, R.attr.highlight_day_view_background_default)
        colorTextAnimHighlight = MaterialColors.getColor(this, R.attr.highlight_day_view_text_color_highlight)
        colorTextAnimDefault = MaterialColors.getColor(this, R.attr.highlight_day_view_text_color_default)
        textPaintDay = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // 16 dp for the weekday line; spanDateSize enlarges the date line to 22 dp.
        textPaintDay.textSize = 16 * density
        textPaintDay.color = colorTextAnimDefault
        textPaintDay.typeface = TypefaceUtil.getTypeface(context, "verdana", 1424)
        textPaintDay.isAntiAlias = true
        spanBold = TypefaceSpan(TypefaceUtil.getTypeface(context, "verdana", 700))
        spanDateSize = TextSizeSpan(density * 22)
        spanDateAlign = AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
        overScrollMode = View.OVER_SCROLL_NEVER
        // Both spacers are on. Index math below adds or subtracts one for the start spacer and
        // uses spacerIndexCorrection for both.
        hasEndSpacer = true
        hasStartSpacer = hasEndSpacer
        spacerIndexCorrection = 2
    }

    /**
     * The strip has a single column, so there is no horizontal scroll range.
     */
    override fun getScrollMaxX(): Int {
        return 0
    }

    override fun getElementsPerRow(): Int {
        return 1
    }

    public override fun getRowHeight(): Int {
        return itemHeight
    }

    override fun getScrollMaxY(): Int {
        // Example: a 1000 px tall view with itemHeight 200 and two days spans 500 + 200 + 200 +
        // 500 = 1400, so the maximum is 400.
        return max(this.aBottom - height, 0)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.getClipBounds(this.rect)
        // Nothing visible to draw, so even the center check is skipped.
        if (this.rect.isEmpty) {
            return
        }
        // Checking here lets the highlight follow every redraw, including those caused by
        // scrolling.
        onCheckCenterElement()
        for (i in dayElements.indices) {
            // Spacers are never painted. Each day row gets its background, but text only once
            // buildLayout has run for it.
            val element = dayElements[i].takeIf { !it.isSpacer } ?: continue
            c.save()
            c.translate(0F, element.top.toFloat())
            c.clipRect(0, 0, columnWidth, itemHeight)
            c.drawColor(element.backgroundColor)
            c.restore()
            val layout = element.layout ?: continue
            // All layouts share textPaintDay, so its color must be set for each element just
            // before drawing.
            layout.paint.color = element.textColor
            // Centers the two text lines vertically inside the row.
            val offsetV = (itemHeight - layout.height) / 2
            c.save()
            c.translate(0F, (element.top + offsetV).toFloat())
            layout.draw(c)
            c.restore()
        }
    }

    override fun getBroadcastsPerDayAsArray(): IntArray {
        if (dayElements.isEmpty()) {
            return Helper.EMPTY_INT_ARRAY
        }

        // Example: elements [spacer, 3, 5, spacer] give a size of 4 - 2 = 2 and the result [3, 5].
        val broadcastsPerDayAsArray = IntArray(dayElements.size - spacerIndexCorrection)

        val loopOffset = if (hasStartSpacer) 0 else 1
        val loopEnd = dayElements.size - (if (hasEndSpacer) 1 else 0)
        // With the start spacer, element i lands in slot i - 1, which skips both spacers.
        for (i in 1 until loopEnd) {
            broadcastsPerDayAsArray[i - 1] = dayElements[i - loopOffset].broadcastCountOnDay
        }

        return broadcastsPerDayAsArray
    }

    override fun setData(data: BroadcastData?) {
        // The listener is moved and the old day list discarded only when a different data object
        // arrives; passing the same object again keeps the elements.
        if (this.broadcastData !== data) {
            this.broadcastData?.removeListener(this)
            data?.addListener(this)
            this.dayElements.clear()
        }

        super.setData(data)
    }

    override fun onBroadcastDataDone(data: BroadcastData) {
        // Completion is handled exactly like an intermediate update.
        onBroadcastDataUpdate(data)
    }

    override fun onBroadcastDataUpdate(data: BroadcastData) {
        if (data === this.broadcastData) {
            // Only the first row of the output is turned into days.
            val rows = data.outRows
            var hasHeightsChanged = false
            val channel = rows?.get(0)
            this.dayElements.clear()
            val elements = mutableListOf<DayElement>()
            if (channel != null) {
                // Any new channel makes the sibling height tables stale.
                hasHeightsChanged = true
                val broadcasts = channel.broadcasts
                var day = -1
                var broadcastsOnDay = 0
                if (hasStartSpacer) {
                    elements.add(DayElement().apply {
                        isSpacer = true
                        this.day = -1
                        broadcastCountOnDay = -1
                        // Provisional height; relayout overwrites top and bottom using half the
                        // view height.
                        bottom = height / 2
                    })
                }
                // one element per day, each closed when the day of the next broadcast differs
                for (i in broadcasts.indices) {
                    val bc = broadcasts[i]
                    val thisDay = TimeUtil.getDayTimeForHighlights(bc.time)
                    if (day == -1) {
                        day = thisDay
                    }
                    // Example: days A, A, B close A with count 2 when the third broadcast arrives.
                    // B is then closed on the last iteration with count 0 + 1. Broadcasts are
                    // taken in the order given, so a day that reappears later gets a second
                    // element.
                    if (day != thisDay) {
                        elements.add(DayElement().also {
                            it.day = day
                            it.broadcastCountOnDay = broadcastsOnDay
                            it.backgroundColor = colorBgAnimDefault
                            it.textColor = colorTextAnimDefault
                            it.bottom = itemHeight
                        })
                        broadcastsOnDay = 0
                        day = thisDay
                    }

                    // The last broadcast closes the final group. Its own count is added here
                    // because the increment below comes after this check.
                    if (i == broadcasts.size - 1) {
                        elements.add(DayElement().also {
                            it.day = day
                            it.broadcastCountOnDay = broadcastsOnDay + 1
                            it.backgroundColor = colorBgAnimDefault
                            it.textColor = colorTextAnimDefault
                            it.bottom = itemHeight
                        })
                    }

                    broadcastsOnDay++
                }

                if (hasEndSpacer) {
                    elements.add(DayElement().apply {
                        isSpacer = true
                        this.day = -1
                        broadcastCountOnDay = -1
                        bottom = height / 2
                    })
                }
                if (hasHeightsChanged) {
                    // Emptied so remoteScrollTo rebuilds them from the new counts.
                    this.convertedHeights = Helper.EMPTY_INT_ARRAY
                    this.dayThresholds = Helper.EMPTY_INT_ARRAY
                }
            }

            // If rows or its first entry is null, dayElements stays empty.
            this.dayElements.addAll(elements)
            if (relayout() || hasHeightsChanged) {
                // Updates may arrive on any thread, so invalidate is used only on the main thread
                // and postInvalidate otherwise.
                if (context.mainLooper.thread == Thread.currentThread()) {
                    invalidate()
                } else {
                    postInvalidate()
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        relayout()
    }

    /**
     * Returns true when positions or the content height were recomputed, which tells the caller to
     * redraw.
     */
    private fun relayout(): Boolean {
        val data = this.broadcastData ?: return false
        val elements = dayElements
        val isLoading = data.isLoading

        // A call made while a pass is running returns false and changes nothing.
        if (relayoutIsRunning) {
            return false
        }

        var top = 0
        var bottom = 0
        var height: Int

        relayoutIsRunning = true
        // Elements cannot be placed before the view has a width.
        if (elements.size > 0 && width > 0) {
            // only build text layouts for elements up to two view heights below the scroll position
            val layoutLimit = scrollY + getHeight() * 2
            if (elements.isNotEmpty()) {
                for (i in elements.indices) {
                    val element = elements[i]
                    if (!element.isSpacer) {
                        height = itemHeight
                        // A layout is built once per element and then kept. Elements beyond the
                        // limit get one later, because onScrollChanged calls relayout again.
                        if (element.layout == null && bottom < layoutLimit) {
                            buildLayout(elements[i])
                        }
                    } else {
                        // Spacers are half the view height, so the first and last day can reach
                        // the vertical center.
                        height = getHeight() / 2
                    }
                    top = bottom
                    bottom = top + height
                    if (element.top != top || element.bottom != bottom) {
                        element.top = top
                        element.bottom = bottom
                    }
                }
            } else {
                bottom = 0
            }
            // While data is still loading, the content height may only grow, so the scroll range
            // does not shrink mid-load. Once loading is done, it follows the elements exactly.
            if (this.aBottom != bottom && (!isLoading || this.aBottom < bottom)) {
                this.aBottom = bottom
            }
            relayoutIsRunning = false
            return true
        } else if (this.aBottom != 0) {
            if (!isLoading) {
                this.aBottom = 0
            }
            relayoutIsRunning = false
            return true
        }

        relayoutIsRunning = false
        return false
    }

    private fun buildLayout(element: DayElement) {
        val c = TimeUtil.localCalendarInstance
        // day is an Int and SECOND_IN_MILLIS a Long, so the product is computed in Long.
        c.timeInMillis = element.day * DateUtils.SECOND_IN_MILLIS

        // Example: the fifth of March becomes "5.3.". Calendar months are zero-based, hence the +
        // 1.
        val date = String.format(Locale.GERMAN, "%d.%d.", c[Calendar.DAY_OF_MONTH], c[Calendar.MONTH] + 1)
        val sday = TimeUtil.getStringDayShortFromCalendar(context, c)

        val text = SpannableStringBuilder()
        // A DynamicLayout follows edits to its Spannable, so it can be created before the text is
        // appended and still shows the final content.
        val layout = DynamicLayout(text, textPaintDay, columnWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        text.append(sday).append("\n")
        val start = text.length
        text.append(date)
        // Size, bold face and center alignment apply only to the date line, from start to the end
        // of the text.
        text.setSpan(spanDateSize, start, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        text.setSpan(spanBold, start, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        text.setSpan(spanDateAlign, start, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        if (text.isEmpty()) {
            element.layout = dummyLayout
            return
        }

        element.layout = layout
    }

    override fun onClickAt(pt: PointF) {
        val offset = if (hasStartSpacer) (height / 2).toFloat() else 0F
        // The tap position in content coordinates, minus the start spacer, divided by the row
        // height gives the day index.
        val posRect = (pt.y + scrollY.toFloat() - offset) / itemHeight
        if (posRect < 0 || dayElements.size - spacerIndexCorrection <= posRect) {
            return
        }

        // Example: with itemHeight 200, tapping day 1 scrolls to 201. getCenterElement rounds 201
        // / 200 up to element 2, which is day 1, while 200 would give element 1.
        jumpScrollTo(0, posRect.toInt() * itemHeight + 1)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Scrolling can bring elements into the layout limit that still lack text layouts.
        relayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        relayout()
    }

    override fun remoteScrollTo(y: Int, ownRowHeight: Int, view: ISiblingRemoteScrollView) {
        // Nothing to do when the day list is empty, or when asked for the top while already there.
        if (dayElements.isEmpty() || (y == 0 && scrollY == 0)) {
            return
        }

        if (y == 0) {
            // scrollTo always forwards y == 0 to the sibling, even when it equals scrollToFinal.
            scrollToFinal = 0
            scrollTo(scrollX, scrollToFinal)
            return
        }

        stopScroll()

        val oldScrollToFinal = scrollToFinal
        // Tables are built lazily here. Without a sibling they stay empty, findDayIndexInThreshold
        // returns -1 and the view scrolls to its maximum.
        if (convertedHeights.contentEquals(Helper.EMPTY_INT_ARRAY) || dayThresholds.contentEquals(Helper.EMPTY_INT_ARRAY)) {
            fillThresholdHeights()
        }

        // map the sibling's position inside its day block onto this view's day row
        val dayIndex = findDayIndexInThreshold(dayThresholds, y)
        // Example: day heights of 200 and 100 give thresholds [200, 300]. y = 250 lies in day 1,
        // 50 px into its 100 px, so with itemHeight 200 the target is 200 + 200 * 50 / 100 = 300.
        // If y sits exactly on a threshold, diffSpace is 0, the float division gives infinity and
        // scrollBy becomes 0.
        if (dayIndex != -1) {
            val diffSpace = if (dayIndex != 0) (y - dayThresholds[dayIndex - 1]) else y
            val heightFactor = convertedHeights[dayIndex].toFloat() / diffSpace
            val scrollBy = itemHeight / heightFactor
            scrollToFinal = dayIndex * itemHeight + scrollBy.toInt()
        } else {
            // y is at or beyond the last threshold.
            scrollToFinal = getScrollMaxY()
        }

        // scrollToFinal is already set to this target, so scrollTo will not report this move back
        // to the sibling.
        if (oldScrollToFinal != scrollToFinal) {
            scrollTo(scrollX, scrollToFinal)
        }
    }

    /**
     * Index of the first day whose cumulative sibling height exceeds y, or -1 if none does.
     */
    private fun findDayIndexInThreshold(dayThresholds: IntArray, y: Int): Int {
        for (i in dayThresholds.indices) {
            if (dayThresholds[i] > y) {
                return i
            }
        }

        return -1
    }

    /**
     * Maps scrollY to the day row at the view's vertical center. With the half-height start spacer
     * this is the index rounded up, and at least 1. Example: itemHeight 200 gives element 1 for 0
     * to 200 and element 2 for 201 to 400. Returns null past the last day.
     */
    private fun getCenterElement(posY: Int): DayElement? {
        var index = posY / itemHeight
        if (hasStartSpacer) {
            if (posY % itemHeight > 0) {
                index++
            }
            if (index == 0) {
                index++
            }
        }
        if (index > dayElements.size - spacerIndexCorrection) {
            return null
        }
        return dayElements[index]
    }

    override fun scrollTo(x: Int, y: Int) {
        // Every move is forwarded except one to the last sibling-derived target. x is forced to 0
        // because the strip never scrolls sideways.
        if (y != scrollToFinal || y == 0) {
            siblingScrollTo(y)
        }
        super.scrollTo(0, y)
    }

    private fun siblingScrollTo(y: Int) {
        sibling?.remoteScrollTo(y, itemHeight, this)
    }

    private fun onCheckCenterElement() {
        val element = getCenterElement(scrollY)
        // On a change, the old element starts fading out and the new one starts fading in.
        if (element != centerElement) {
            if (centerElement != null) {
                onUncenterElement(centerElement)
            }
            if (element != null) {
                onCenterElement(element)
            }
            centerElement = element
        }
    }

    private fun onUncenterElement(element: DayElement?) {
        element ?: return
        // Ending a running fade first applies its final colors, and then the reverse fade starts
        // from the full highlight.
        if (element.animator?.isRunning == true) {
            element.animator?.end()
        }
        val bgStart = FloatArray(3)
        val bgEnd = FloatArray(3)
        val bgAnimate = FloatArray(3)
        val txtStart = FloatArray(3)
        val txtEnd = FloatArray(3)
        val txtAnimate = FloatArray(3)
        Color.colorToHSV(colorBgAnimDefault, bgStart)
        Color.colorToHSV(colorBgAnimHighlight, bgEnd)
        Color.colorToHSV(colorTextAnimDefault, txtStart)
        Color.colorToHSV(colorTextAnimHighlight, txtEnd)
        val animator = ValueAnimator.ofFloat(0F, 1F).apply {
            duration = ANIMATION_DURATION
            // Interpolates hue, saturation and value linearly from the highlight back to the
            // default over 500 ms, redrawing on each frame.
            addUpdateListener { animation ->
                bgAnimate[0] = bgEnd[0] + (bgStart[0] - bgEnd[0]) * animation.animatedFraction
                bgAnimate[1] = bgEnd[1] + (bgStart[1] - bgEnd[1]) * animation.animatedFraction
                bgAnimate[2] = bgEnd[2] + (bgStart[2] - bgEnd[2]) * animation.animatedFraction
                txtAnimate[0] = txtEnd[0] + (txtStart[0] - txtEnd[0]) * animation.animatedFraction
                txtAnimate[1] = txtEnd[1] + (txtStart[1] - txtEnd[1]) * animation.animatedFraction
                txtAnimate[2] = txtEnd[2] + (txtStart[2] - txtEnd[2]) * animation.animatedFraction
                element.backgroundColor = Color.HSVToColor(bgAnimate)
                element.textColor = Color.HSVToColor(txtAnimate)
                invalidate()
            }
        }
        animator.start()
        element.animator = animator
    }

    private fun onCenterElement(element: DayElement?) {
        element ?: return
        if (element.animator?.isRunning == true) {
            element.animator?.end()
        }
        val bgStart = FloatArray(3)
        val bgEnd = FloatArray(3)
        val bgAnimate = FloatArray(3)
        val txtStart = FloatArray(3)
        val txtEnd = FloatArray(3)
        val txtAnimate = FloatArray(3)
        Color.colorToHSV(colorBgAnimDefault, bgStart)
        Color.colorToHSV(colorBgAnimHighlight, bgEnd)
        Color.colorToHSV(colorTextAnimDefault, txtStart)
        Color.colorToHSV(colorTextAnimHighlight, txtEnd)
        val animator = ValueAnimator.ofFloat(0F, 1F).apply {
            duration = ANIMATION_DURATION
            // The same interpolation in the opposite direction, from the default to the highlight
            // colors.
            addUpdateListener { animation ->
                bgAnimate[0] = bgStart[0] + (bgEnd[0] - bgStart[0]) * animation.animatedFraction
                bgAnimate[1] = bgStart[1] + (bgEnd[1] - bgStart[1]) * animation.animatedFraction
                bgAnimate[2] = bgStart[2] + (bgEnd[2] - bgStart[2]) * animation.animatedFraction
                txtAnimate[0] = txtStart[0] + (txtEnd[0] - txtStart[0]) * animation.animatedFraction
                txtAnimate[1] = txtStart[1] + (txtEnd[1] - txtStart[1]) * animation.animatedFraction
                txtAnimate[2] = txtStart[2] + (txtEnd[2] - txtStart[2]) * animation.animatedFraction
                element.backgroundColor = Color.HSVToColor(bgAnimate)
                element.textColor = Color.HSVToColor(txtAnimate)
                invalidate()
            }
        }
        animator.start()
        element.animator = animator
    }

    /**
     * Returns true when the tables were rebuilt; false leaves them as they were.
     */
    private fun fillThresholdHeights(): Boolean {
        if (dayElements.isEmpty()) {
            return false
        }

        val sibling = this.sibling ?: return false
        val siblingRowHeight = sibling.getRowHeight()
        if (siblingRowHeight <= 0) {
            return false
        }
        val siblingElementsPerRow = sibling.getElementsPerRow()
        var compensation = 0F
        if (siblingRowHeight != -1) {
            convertedHeights = IntArray(dayElements.size - spacerIndexCorrection)
            dayThresholds = IntArray(dayElements.size - spacerIndexCorrection)
            val loopOffset = if (hasStartSpacer) 1 else 0
            // Example: with three elements per sibling row and 100 px rows, a day with 4
            // broadcasts is rounded up to 6, that is 2 rows or 200 px. compensation carries any
            // fraction lost in the Int conversion on to the next day.
            for (i in 0 until dayElements.size - spacerIndexCorrection) {
                // round the day's broadcast count up to full sibling rows
                var broadcastsCountOnDay = dayElements[i + loopOffset].broadcastCountOnDay
                while (broadcastsCountOnDay % siblingElementsPerRow != 0) {
                    broadcastsCountOnDay++
                }
                val convertedRows = (broadcastsCountOnDay / siblingElementsPerRow)
                val convertedHeight = convertedRows.toFloat() * siblingRowHeight + compensation
                convertedHeights[i] = convertedHeight.toInt()
                compensation = convertedHeight - convertedHeights[i]
                if (i == 0) {
                    dayThresholds[i] = convertedHeights[i]
                } else {
                    // Entry i is the running total, i.e. the sibling y at which day i ends.
                    dayThresholds[i] = dayThresholds[i - 1] + convertedHeights[i]
                }
            }
            return true
        }

        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Dropping the text layouts makes relayout rebuild them for the new configuration. The
        // sibling tables are recomputed on the next remote scroll.
        clearElements()
        convertedHeights = Helper.EMPTY_INT_ARRAY
        dayThresholds = Helper.EMPTY_INT_ARRAY
    }

    private fun clearElements() {
        if (dayElements.isEmpty()) {
            return
        }

        dayElements.forEach { it.layout = null }
    }

    fun scrollToDay(dateInSeconds: Int) {
        if (dayElements.isEmpty()) {
            return
        }

        // The date is normalized with the same function used when grouping, so it can equal
        // DayElement.day.
        val targetDay = TimeUtil.getDayTimeForHighlights(dateInSeconds)
        for (i in dayElements.indices) {
            val element = dayElements[i]
            if (element.day == targetDay) {
                // Uses the same +1 as onClickAt, so this row becomes the center element; the start
                // spacer is subtracted from the element index. If no day matches, nothing scrolls.
                jumpScrollTo(0, (i - (if (hasStartSpacer) 1 else 0)) * itemHeight + 1)
                break
            }
        }
    }

    private fun jumpScrollTo(x: Int, y: Int) {
        val sx = scrollX
        val sy = scrollY
        // Already at the target, so no scroll is started.
        if (sx == x && sy == y) {
            return
        }
        // Starts an animated scroll from the current position to the target and requests a redraw
        // on the next animation frame.
        scroller.startScroll(sx, sy, x - sx, y - sy)
        ViewCompat.postInvalidateOnAnimation(this)
    }

}
