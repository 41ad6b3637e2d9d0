/*
 * Base for day-column views that hold one BroadcastData, report its row count as itemCount, and
 * request a new layout when the data changes. setData also calls the view's own listener callback
 * once the data has progress.
 */
package de.evlator.tele.ui.highlights

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet

import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.ui.text.EmptyLayout
import de.jalvevia.R

abstract class AbstractDayView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : ScrollBuddyLayout(context, attrs, defStyleAttr), IBroadcastDataListener {
	val rect: Rect = Rect()
	val dummyLayout: EmptyLayout = EmptyLayout.INSTANCE

	protected var broadcastData: BroadcastData? = null

	val itemHeight: Int = resources.getDimensionPixelOffset(R.dimen.fragment_highlights_day_view_element_height)
	val columnWidth: Int = resources.getDimensionPixelOffset(R.dimen.fragment_highlights_day_view_width)

	/**
	 * Returns zero when there is no data or its outRows is null.
	 */
	val itemCount: Int
		get() {
			val data = broadcastData
			if (data != null) {
				val rows = data.outRows
				if (rows != null) {
					return rows.size
				}
			}

			return 0
		}

	init {
		// Clears the skip-drawing flag so that onDraw runs for this view.
		setWillNotDraw(false)
	}

	open fun setData(newData: BroadcastData?) {
		// The comparison uses equals, so setting equal data does nothing, not even a relayout.
		if (newData != broadcastData) {
			broadcastData = newData
			// Null data, or data whose outDone is 0 or less, skips the callback but still requests
			// layout.
			if (newData != null && newData.outDone > 0) {
				onBroadcastDataUpdate(newData)
			}
			requestLayout()
		}
	}
}
