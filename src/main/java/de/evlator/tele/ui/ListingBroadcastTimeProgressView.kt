package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View

import de.evlator.httpx.HttpClient
import de.evlator.tele.broadcast.Broadcast

import kotlin.math.roundToInt

/**
 * Show time progress.
 */
class ListingBroadcastTimeProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Broadcast start and end in seconds. -1 means unset.
     */
    private var pinTime: Int = -1
    private var pinTimeEnd: Int = -1

    companion object {
        fun showTimeProgress(broadcast: Broadcast?): Boolean {
            val time = broadcast?.time ?: -1
            val timeEnd = broadcast?.timeEnd ?: -1
            // Holds only while the server time is known and within [time, timeEnd).
            val timeServer = HttpClient.getServerTimeInt()

            return 0 <= time && 0 < timeServer &&
                    timeServer < timeEnd && timeServer >= time
        }
    }

    fun setBroadcast(broadcast: Broadcast?) {
        val time = broadcast?.time ?: -1
        var change = false

        // Redraws only when start or end actually changed.
        if (pinTime != time) {
            pinTime = time
            change = true
        }
        val timeEnd = broadcast?.timeEnd ?: -1
        if (pinTimeEnd != timeEnd) {
            pinTimeEnd = timeEnd
            change = true
        }
        if (change) {
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Make sure view sizes are set and valid.
        if (0 >= width || 0 >= height) {
            return
        }
        // Check if pin time is set.
        if (0 > pinTime) {
            return
        }
        // Check if pin end time is set or end time is smaller than pin time.
        if (0 > pinTimeEnd || pinTime >= pinTimeEnd) {
            return
        }

        // Get server time.
        val timeServer = HttpClient.getServerTime()
        // Seconds are scaled to milliseconds to match getServerTime(), as the minute arithmetic
        // below does.
        val timeStart = pinTime.toLong() * DateUtils.SECOND_IN_MILLIS
        val timeEnd = pinTimeEnd.toLong() * DateUtils.SECOND_IN_MILLIS
        val timeSpan = timeEnd - timeStart

        // For example, a 3600 s broadcast, 900 s elapsed and width 400 give 900000 * 400 / 3600000
        // = 100 px.
        val progressWidth = ((timeServer - timeStart) * width / timeSpan).toDouble().roundToInt()

        // Background.
        canvas.save()
        canvas.clipRect(0, 0, width, height)
        canvas.drawColor(Color.WHITE)
        canvas.restore()

        // Progress.
        canvas.save()
        canvas.clipRect(0, 0, progressWidth, height)
        canvas.drawColor(0xffd20059.toInt())
        canvas.restore()

        // Redraw at the next full minute or when the progress grows by a pixel, whichever comes first.
        postInvalidateDelayed(
                (DateUtils.MINUTE_IN_MILLIS - timeServer % DateUtils.MINUTE_IN_MILLIS).coerceAtMost(timeSpan / width)
        )
    }
}
