/*
 * Decorates a broadcast list by reserving a separator gap under every item except the last and,
 * when date headers are on, an extra band above each item the adapter marks as a day start.
 * onDrawOver fills the separator strips around visible children, then draws the day-start headers
 * from bottom to top, optionally pinning one to the top edge so that a lower header pushes it up.
 * drawDateAt builds each header label once per item time and keeps it in a SparseArray. Each frame
 * records which times it drew and evicts the other labels. scrollPositionOffset and clearTimes
 * serve callers outside the drawing pass.
 */
package de.evlator.tele.broadcast.listing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.SparseArray
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors

import de.evlator.tele.util.IntSet
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.util.Calendar

/**
 * Ein [RecyclerView.ItemDecoration] der <br/>
 * 1. eine horizontale Linie unter dem Item zeichnet jedoch nicht bei dem letzten Element der Liste <br/>
 * 2. am Anfang eines neuen Datums
 * einen kleinen Abstand nach oben lässt und ein Datum als Header zeichnet <br/>
 */
public class SeparatorItemDecoration(
    context: Context,
    private val showDateHeader: Boolean = false,
    private val pinDateHeader: Boolean
) :
    RecyclerView.ItemDecoration() {

    /**
     * Gap in pixels left below each item and also between a header band and its day-start item.
     */
    private val separatorSize: Int
    private val dateHeaderSize: Int
    private val canvasColor: Int
    private val textColor: Int
    private val textX: Float
    private val textY: Float
    /**
     * Label cache keyed by item time in seconds; timesTouched collects the keys drawn in the
     * current frame. Both, like paint and builder, are null when headers are off.
     */
    private val timeTexts: SparseArray<kotlin.String>?
    private val timesTouched: IntSet?

    private val paint: android.text.TextPaint?
    private val builder: kotlin.text.StringBuilder?

    init {
        separatorSize = context.getResources()
            .getDimensionPixelSize(R.dimen.bc_list_broadcast_tile_separator_size)
        // Every header value is either resolved here or zeroed and nulled in the else branch, so
        // the !! uses further down depend on showDateHeader being true.
        if (this.showDateHeader) {
            val canvasColor = MaterialColors.getColor(
                context, R.attr.bc_list_date_header_background_color,
                0
            )
            val textColor = MaterialColors.getColor(context, R.attr.bc_list_date_header_text_color, 0)
            this.dateHeaderSize = context.getResources().getDimensionPixelSize(R.dimen.bc_list_date_header_size)
            this.textX = context.getResources().getDimension(R.dimen.bc_list_date_header_text_x)
            this.canvasColor = canvasColor
            this.textColor = textColor
            this.timesTouched = IntSet()
            this.timeTexts = SparseArray<kotlin.String>()
            this.builder = StringBuilder()
            val paint =
                android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.DITHER_FLAG)
            this.paint = paint
            paint.setTextSize(
                context.getResources().getDimension(R.dimen.bc_list_date_header_text_size)
            )
            paint.setColor(textColor)
            val path = android.graphics.Path()
            val rect = RectF()
            // The outline of a capital M gives the cap height of the header font; with a 40 px
            // header and a 14 px cap height the baseline lands at (40 - 14) / 2 + 14 = 27 px.
            paint.getTextPath("M", 0, 1, 0f, 0f, path)
            path.computeBounds(rect, true)
            val h = rect.height()
            // vertically center the cap height within the header
            this.textY =
                (this.dateHeaderSize - h) / 2f + h
        } else {
            this.dateHeaderSize = 0
            this.canvasColor = android.graphics.Color.TRANSPARENT
            this.textColor = android.graphics.Color.TRANSPARENT
            this.textX = 0f
            this.textY = 0f
            this.timesTouched = null
            this.timeTexts = null
            this.builder = null
            this.paint = null
        }
    }

    public fun scrollPositionOffset(adapter: AbstractBroadcastRecyclerAdapter, position: Int): Int {
        // A pinned header covers dateHeaderSize + separatorSize at the top; a day-start item
        // already carries that band in its own offset, so only other non-zero positions get the
        // extra offset.
        if ((position != 0) && showDateHeader && pinDateHeader && !adapter.isDayStart(position)) {
            return dateHeaderSize + separatorSize
        } else {
            /* NO offset necessary. */
            return 0
        }
    }
    override fun getItemOffsets(
        outRect: Rect, view: android.view.View,
        parent: RecyclerView, state: RecyclerView.State
    ) {
        // The bottom gap is set first and the header band is then added to top, so a day-start
        // item gets both: with separator 2 and header 40 its offsets are top 42 and bottom 2.
        val position = parent.getChildAdapterPosition(view)

        if ((position + 1) < state.getItemCount()) {
            //not the last View
            outRect.set(0, 0, 0, this.separatorSize)
        }

        if (showDateHeader) {
            val adapter = parent.getAdapter()
            if ((adapter is AbstractBroadcastRecyclerAdapter) && adapter.isDayStart(position)) {
                outRect.top += dateHeaderSize + separatorSize
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildCount() == 0) return

        // draw the separators above and below each visible child
        for (i in parent.getChildCount() - 1 downTo 0) {
            val child = parent.getChildAt(i)

            if (child.getVisibility() != View.GONE) {
                //draw on top
                c.save()
                // clipRect returns false when the strip is empty, so nothing is filled there; save
                // and restore undo each clip before the next strip.
                if (c.clipRect(
                        child.left.toFloat(), (child.getY() - separatorSize), child.right
                            .toFloat(), child.getY()
                    )
                ) {
                    c.drawColor(canvasColor)
                }
                c.restore()

                //draw on bottom
                c.save()
                if (c.clipRect(
                        child.left.toFloat(), child.getY() + child.getHeight(),
                        child.right.toFloat(), child.getY() + child
                            .getHeight() + separatorSize
                    )
                ) {
                    c.drawColor(canvasColor)
                }
                c.restore()
            }
        }

        if (this.showDateHeader) {
            val adapter = parent.getAdapter()
            val broadcastAdapter = if (adapter is AbstractBroadcastRecyclerAdapter) adapter else null
            if (broadcastAdapter != null) {
                val layoutRight = parent.getWidth()
                // firstPosition ends as the adapter position of child 0 because the loop runs down
                // to index 0; stickyY holds the top of the highest header drawn so far.
                var firstPosition = Int.MAX_VALUE
                var stickyY = Float.MAX_VALUE

                // draw the headers of the visible day starts, from bottom to top
                for (i in parent.getChildCount() - 1 downTo 0) {
                    val child = parent.getChildAt(i)
                    val position = parent.getChildAdapterPosition(child)
                    firstPosition = position

                    if (broadcastAdapter.isDayStart(position)) {
                        val y = child.getY()
                        // This is the band that getItemOffsets reserved above the child.
                        var top = (y - dateHeaderSize - separatorSize)

                        // Pinning clamps a header that scrolled past the edge to 0, and the next
                        // check pushes it up so its band ends where the header below begins. With
                        // header 40 and separator 2, a lower header at 18 and an upper one at -142
                        // clamped to 0 moves to 18 - 42 = -24, sliding off as the lower header
                        // rises.
                        if (pinDateHeader && (top < 0f)) {
                            top = 0f
                        }

                        /* Constrain the stuck date header. */
                        if ((top + dateHeaderSize + separatorSize) > stickyY) {
                            top = stickyY - dateHeaderSize - separatorSize
                        }

                        if (top < stickyY) {
                            stickyY = top
                        }

                        val time = broadcastAdapter.getItemTime(position)
                        // Recording the time keeps its cached label from being evicted at the end
                        // of this frame.
                        timesTouched!!.add(time)
                        drawDateAt(c, top, layoutRight, time)
                    }
                }

                // stickyY above 0 means no header covers the top edge, either because no day start
                // is visible or because the highest one sits lower, so the label of the day above
                // the first visible child is drawn at 0.
                if (pinDateHeader && (stickyY > 0f)) {
                    // find the last dated item before the first visible child
                    var position = minOf(firstPosition - 1, broadcastAdapter.getItemCount() - 1)
                    var time = 0

                    while (position >= 0) {
                        time = broadcastAdapter.getItemTime(position)
                        // A stream item stops the search even with a non-positive time; drawDateAt
                        // then draws only if that time is Int.MIN_VALUE.
                        if ((time > 0) || broadcastAdapter.isItemStream(position)) break

                        position -= 1
                    }

                    if (position >= 0) {
                        var top = 0f

                        /* Constrain the stuck date header. */
                        if ((top + dateHeaderSize + separatorSize) > stickyY) {
                            top = stickyY - dateHeaderSize - separatorSize
                        }

                        timesTouched!!.add(time)
                        drawDateAt(c, top, layoutRight, time)
                    }
                }

                //clean caches
                for (i in timeTexts!!.size() - 1 downTo 0) {
                    // Iterating from the end keeps the indices valid while removeAt shifts later
                    // entries.
                    if (!timesTouched!!.has(timeTexts.keyAt(i))) {
                        timeTexts.removeAt(i)
                    }
                }
                timesTouched!!.clear()
            }
        }
    }

    private fun drawDateAt(c: Canvas, top: Float, width: Int, time: Int) {
        // Non-positive times get no header, except Int.MIN_VALUE, which is labelled Streaming.
        if (((time <= 0) && (time != Int.MIN_VALUE)) || !this.showDateHeader) return

        // The label is built only on a cache miss, so a relative prefix such as Heute stays as
        // first built until the entry is evicted or clearTimes runs.
        var dateString = timeTexts!!.get(time)
        if (dateString == null) {
            builder!!.setLength(0)
            if (time == Int.MIN_VALUE) {
                builder.append("Streaming")
            } else {
                // get date from second representation
                val calendar = de.evlator.tele.util.TimeUtil.localCalendarInstance
                // Times are seconds, and widening to Long before multiplying by 1000 avoids Int
                // overflow, since about 1.7 billion seconds times 1000 exceeds Int.MAX_VALUE.
                calendar.setTimeInMillis(time.toLong() * 1000L)

                // get the local dayDiff for the second date representation
                val dayDiff = de.evlator.tele.util.TimeUtil.getLocalDayDiff(
                    time,
                    (System.currentTimeMillis() / 1000L).toInt()
                )

                // get the local representation for the day
                when (dayDiff) {
                    -1 -> {
                        builder.append("Gestern, ")
                    }

                    0 -> {
                        builder.append("Heute, ")
                    }

                    1 -> {
                        builder.append("Morgen, ")
                    }

                    2 -> {
                        builder.append("Übermorgen, ")
                    }
                }

                // return with the date a integer for weekday from 1 to 7 starting with sunday = 1
                val weekday = calendar.get(Calendar.DAY_OF_WEEK)

                // get the correct weekday String and append it
                when (weekday) {
                    Calendar.MONDAY -> {
                        builder.append("Montag, ")
                    }

                    Calendar.TUESDAY -> {
                        builder.append("Dienstag, ")
                    }

                    Calendar.WEDNESDAY -> {
                        builder.append("Mittwoch, ")
                    }

                    Calendar.THURSDAY -> {
                        builder.append("Donnerstag, ")
                    }

                    Calendar.FRIDAY -> {
                        builder.append("Freitag, ")
                    }

                    Calendar.SATURDAY -> {
                        builder.append("Samstag, ")
                    }

                    Calendar.SUNDAY -> {
                        builder.append("Sonntag, ")
                    }
                }

                // get the date (day) with this weekday
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                // Day and month are padded to two digits, so day 7 of month 3 appends 07.03.; with
                // a day diff of 0 and a Friday the label reads Heute, Freitag, 07.03. Day diffs
                // outside -1 to 2 get no relative prefix.
                if (day < 10) builder.append('0')
                builder.append(day).append('.')

                // get the date (month) with this day and weekday
                val month = calendar.get(Calendar.MONTH) + 1 /* Monat ist 0-basiert. */
                if (month < 10) builder.append('0')
                builder.append(month).append('.')
            }

            dateString = builder.toString()
            builder.delete(0, builder.length)
            timeTexts.put(time, dateString)
        }

        c.save()
        // Only the dateHeaderSize band is filled here; the separator gap below it is the child's
        // top strip from the first loop.
        if (c.clipRect(0f, top, width.toFloat(), top + dateHeaderSize)) {
            c.drawColor(canvasColor)
            c.drawText(dateString, textX, top + textY, paint!!)
        }
        c.restore()
    }

    public fun clearTimes() {
        // Both caches are null when headers are off, so this may only be called on an instance
        // built with showDateHeader true.
        timeTexts!!.clear()
        timesTouched!!.clear()
    }
}
