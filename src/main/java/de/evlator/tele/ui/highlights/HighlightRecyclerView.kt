/*
 * Highlight list or grid that keeps its vertical scroll in step with a sibling view. When it
 * scrolls, onScrollChanged sends its own pixel offset to the sibling. When the sibling calls
 * remoteScrollTo, the caller's offset is mapped onto this view's rows using the caller's
 * broadcasts per day. The result is stored in scrollToFinal and applied through doScrollTo, which
 * turns a pixel y into an adapter position plus an offset inside that row. scrollToFinal also lets
 * onScrollChanged recognise a position reached on the sibling's behalf, so that position is not
 * echoed back.
 */
package de.evlator.tele.ui.highlights

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.evlator.tele.model.HighlightsRecyclerAdapter
import de.evlator.tele.util.Helper
import de.jalvevia.R

import java.util.Arrays

class HighlightRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
	RecyclerView(context, attrs, defStyle), ISiblingRemoteScrollView {
	/**
	 * Holds one entry per own row: the caller pixels that row covers, and the running sum of those
	 * spans. Both arrays are built once in remoteScrollTo and are not reset anywhere in this
	 * class.
	 */
	private var convertedHeights = Helper.EMPTY_INT_ARRAY
	private var dayThresholds = Helper.EMPTY_INT_ARRAY

	var sibling: ISiblingRemoteScrollView? = null

	/**
	 * Last target pixel offset set by remoteScrollTo; Int.MAX_VALUE means beyond the last mapped
	 * row.
	 */
	private var scrollToFinal = 0


	//region ScrollView
	private fun doScrollTo(x: Int, y: Int) {
		val lm = layoutManager
		if (lm != null) {
			if (y == 0) {
				lm.scrollToPosition(0)
			} else {
				val adapter = adapter
				var highlightAdapter: HighlightsRecyclerAdapter? = null
				if (adapter is HighlightsRecyclerAdapter) {
					highlightAdapter = adapter
				}

				if (highlightAdapter != null) {
					val itemHeight = resources.getDimensionPixelOffset(R.dimen.fragment_highlights_broadcast_view_element_height)
					// For example, with a 120 px row height, y 180 becomes data row 1 with offset
					// 60, so that row is placed 60 px above the top. A negative converted
					// position, or an adapter of another type, leaves the view unmoved.
					val dataRow = highlightAdapter.convertDataRowToItemRowPosition(y / itemHeight)
					if (dataRow >= 0) {
						val offset = y % itemHeight

						if (lm is LinearLayoutManager) {
							lm.scrollToPositionWithOffset(dataRow, -offset)
						} else {
							lm.scrollToPosition(dataRow)
						}
					}
				}
			}
		}
	}

	/**
	 * RecyclerView does not scroll to absolute positions itself, so this routes View.scrollTo to
	 * position-based scrolling; x is ignored.
	 */
	public override fun scrollTo(x: Int, y: Int) {
		doScrollTo(x, y)
	}

	override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
		super.onScrollChanged(l, t, oldl, oldt)

		val extent = computeVerticalScrollExtent()
		val offset = computeVerticalScrollOffset()

		// Example: with scrollToFinal 180 and a maximum offset of 1000, an offset of 180 is where
		// remoteScrollTo put the view and is not sent back, while 200 is forwarded. At offset 0
		// with scrollToFinal 0, nothing is sent.
		val scrollEnd = Helper.min(computeVerticalScrollRange() - extent, scrollToFinal)

		if (scrollEnd != offset) {
			siblingScrollTo(offset)
		}
	}

	private fun siblingScrollTo(y: Int) {
		sibling?.remoteScrollTo(y, resources.getDimensionPixelOffset(R.dimen.fragment_highlights_broadcast_view_element_height), this)
	}
	//endregion

	//region Sibling Stuff
	private fun findDayIndexInThreshold(thresholds: IntArray, y: Int): Int {
		val length = thresholds.size
		// Returns the first row whose cumulative end lies beyond y, or -1 past the last row.
		for (i in 0..<length) {
			if (thresholds[i] > y) {
				return i
			}
		}
		return -1
	}

	override fun remoteScrollTo(scrollToRows: Int, ownHeightPerRow: Int, caller: ISiblingRemoteScrollView) {
		// Clamped at 0 after subtracting 1, so caller offsets 0 and 1 both mean the top.
		val scrollTo = Helper.max(0, scrollToRows - 1)

		if (adapter != null && adapter!!.getItemCount() == 0) {
			return
		}

		// Nothing to do
		if (computeVerticalScrollOffset() == 0 && scrollTo == 0) {
			return
		}

		//reset
		if (scrollTo == 0) {
			scrollToFinal = 0
			scrollTo(0, 0)
			return
		}

		// Stops any scroll in progress so it cannot carry the view away from the new target.
		stopScroll()

		val a = adapter
		var hra: HighlightsRecyclerAdapter? = null
		if (a is HighlightsRecyclerAdapter) {
			hra = a
		}

		if (hra != null) {
			if (Arrays.equals(convertedHeights, Helper.EMPTY_INT_ARRAY) || Arrays.equals(dayThresholds, Helper.EMPTY_INT_ARRAY)) {
				// A caller without per-day counts leaves the mapping unbuilt and the view unmoved.
				val otherBroadcastsPerDay = caller.getBroadcastsPerDayAsArray() ?: return

				convertedHeights = IntArray(hra.finalRowCount)
				dayThresholds = IntArray(hra.finalRowCount)
				var progress = 0f
				var index = 0

				for (i in otherBroadcastsPerDay) {
					var broadcastsPerDay = i
					// Rounds the day's broadcast count up to whole rows of spanCount items: with
					// spanCount 3, 7 broadcasts take 3 rows.
					while (broadcastsPerDay % hra.spanCount != 0) {
						broadcastsPerDay++
					}
					broadcastsPerDay /= hra.spanCount

					for (j in 0..<broadcastsPerDay) {
						// Splits the caller's row height across this day's rows, carrying the
						// fractional remainder to the next row; 90 px over 3 rows gives 30 each
						// and thresholds of 30, 60 and 90.
						progress += ownHeightPerRow.toFloat() / broadcastsPerDay
						convertedHeights[index] = progress.toInt()
						progress -= convertedHeights[index]

						if (index == 0) {
							dayThresholds[index] = convertedHeights[index]
						} else {
							dayThresholds[index] = dayThresholds[index - 1] + convertedHeights[index]
						}

						index++
					}
				}
			}

			// update
			val oldOffset = scrollToFinal
			val heightPerItem = resources.getDimensionPixelOffset(R.dimen.fragment_highlights_broadcast_view_element_height)

			val dayIndex = findDayIndexInThreshold(dayThresholds, scrollTo)
			if (dayIndex != -1) {
				val beforeThatDay = if (dayIndex > 0) dayThresholds[dayIndex - 1] else 0
				val inThatDay = scrollTo - beforeThatDay
				val convert = inThatDay.toFloat()
				val convertedHeight = convertedHeights[dayIndex]
				val ratio = heightPerItem.toFloat() / convertedHeight
				val inThatDayConverted = ratio * convert
				// Continuing with 120 px own rows: scrollTo 45 falls in row 1, 15 px into its 30
				// px span. Scaled by 4 that gives 60, so the target is 120 + 60 = 180.
				val positionOnY = Helper.max(dayIndex, 0) * heightPerItem + inThatDayConverted

				val newOffset = positionOnY.toInt()

				if (newOffset != scrollToFinal) {
					scrollToFinal = newOffset
				}
			} else {
				// This value is passed on to scrollTo, and onScrollChanged caps it at the maximum
				// scroll offset.
				scrollToFinal = Int.Companion.MAX_VALUE
			}

			// Scrolls only when the target changed, so repeated calls with the same caller offset
			// do nothing.
			if (oldOffset != scrollToFinal) {
				scrollTo(0, scrollToFinal)
			}
		}
	}

	override fun getRowHeight(): Int {
		return resources.getDimensionPixelOffset(R.dimen.fragment_highlights_broadcast_view_element_height)
	}

	override fun getElementsPerRow(): Int {
		val lm = layoutManager
		var glm: GridLayoutManager? = null
		if (lm is GridLayoutManager) {
			glm = lm
		}
		if (glm != null) {
			// Reports the grid's span count; any other layout manager counts as one element per
			// row.
			return glm.getSpanCount()
		}

		return 1
	}

	/**
	 * Always returns null, so when a HighlightRecyclerView is the caller, another
	 * HighlightRecyclerView's remoteScrollTo returns before mapping anything.
	 */
	override fun getBroadcastsPerDayAsArray(): IntArray? {
		return null
	}
	//endregion
}
