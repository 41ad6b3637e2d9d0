package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.core.view.ViewCompat

import java.util.Arrays

/**
 * A view for making an n-splitter
 */
class SplitterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

	/** [Path] list of element's background shapes */
	private var pathElements: MutableList<Path> = ArrayList<Path>()

	/** [Paint] list of element's paints */
	private var paints: MutableList<Paint> = ArrayList<Paint>()

	/** [Path] corresponding to "lower line" of element */
	private var pathBottomLine: Path? = null

	/** elements color array */
	private var colorIds: IntArray = IntArray(0)

	/** splitter width, in dp. */
	private var splitterWidth = 0f

	/** "lower line" height, in dp. */
	private var bottomLineHeight = 0f

	/** number of elements in splitter */
	private var elementCount = 0

	/** "selected" element index */
	private var selectedElement = 0

	/** set when the paths need to be recalculated */
	private var needUpdate = true

	/**
	 * Set info for drawing an splitter
	 *
	 * @param colorIds - array of colors for elements. Also determines elements count!
	 * @param splitWidth - width of splitter, dp
	 * @param lineHeight - height of additional line in some elements, dp
	 */
	fun setInfo(@ColorInt colorIds: IntArray, splitWidth: Int, @Dimension(unit = Dimension.DP) lineHeight: Int) {
		// The color array's size also sets the number of elements.
		val aNewElementsCount = colorIds.size

		if (aNewElementsCount != elementCount ||
			!Arrays.equals(this.colorIds, colorIds) ||
			splitWidth.toFloat() != this.splitterWidth ||
			lineHeight.toFloat() != this.bottomLineHeight) {
			elementCount = aNewElementsCount
			this.colorIds = colorIds
			this.splitterWidth = splitWidth.toFloat()
			this.bottomLineHeight = lineHeight.toFloat()
			needUpdate = true
			ViewCompat.postInvalidateOnAnimation(this)
		}

		// Always called. It returns early unless something changed and the view has a size.
		update()
	}

	private fun update() {
		// needUpdate stays true on an early return, so the next onSizeChanged or onDraw retries.
		if (width <= 0 || height <= 0 || !needUpdate || elementCount == 0) return

		// Create element paints
		paints.clear()
		for (i in 0.until(elementCount)) {
			paints.add(Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
				style = Paint.Style.FILL
				color = colorIds[i]
			})
		}

		// Splitter width and line height are in dp and are converted with the display density.
		val scale = resources.displayMetrics.density
		val w = width.toFloat()
		val h = height.toFloat()
		// Example: w=300, 3 elements, 10dp splitter, density 2 gives dw=100, first bottom point
		// 110, first top point 90.
		val dw = w / elementCount    // standard element width
		// Calculate element's edges. Element is trapeze, so only one diagonal edge (to left top corner)
		// is determined.
		val dwFirstPoint: Float = if (elementCount > 1) dw + (splitterWidth / 2) * scale else dw
		val dwSecondPoint: Float = if (elementCount > 1) dw - (splitterWidth / 2) * scale else dw

		// Clear all elements
		pathElements.clear()
		for (i in 0 until elementCount) {
			pathElements.add(Path())
		}

		// Clear bottom line
		if (pathBottomLine != null) {
			pathBottomLine!!.reset()
		} else {
			pathBottomLine = Path()
		}

		pathBottomLine?.apply {
			// A full-width strip at the bottom, painted later in the selected element's color over
			// the shapes.
			moveTo(0f, h - bottomLineHeight * scale)
			lineTo(w, h - bottomLineHeight * scale)
			lineTo(w, h)
			lineTo(0f, h)
			close()
		}

		// Coordinates of cuts of element's edges
		val topMainDiag: Array<PointF?> = arrayOfNulls(elementCount)                                // top edge of elements main diag edges
		val bottomMainDiag: Array<PointF?> = arrayOfNulls(elementCount)                             // bottom edge of elements main diag edges
		val topDiag: Array<PointF?> = arrayOfNulls(elementCount)                                    // top edge of elements diagonal edges
		val bottomDiag: Array<PointF?> = arrayOfNulls(elementCount)                                 // bottom edge of elements diagonal edges
		val aPoint = PointF(0f, 0f)

		// Calculate element edge coordinates
		topMainDiag[0] = PointF(aPoint.x, aPoint.y)
		var j = 0
		while (j < elementCount - 1) {
			// Top boundaries start at dwSecondPoint and step by dw (90, 190 in the example).
			// Neighbours share each point, so the slanted edges meet without gaps.
			aPoint.offset(if (j == 0) dwSecondPoint else dw, 0f)
			topDiag[j] = PointF(aPoint.x, aPoint.y)
			topMainDiag[j + 1] = PointF(aPoint.x, aPoint.y)
			j++
		}
		// The last top corner is pinned to the right edge.
		aPoint.set(w, 0f)
		topDiag[j] = PointF(aPoint.x, aPoint.y)

		aPoint.set(0f, h)
		bottomMainDiag[0] = PointF(aPoint.x, aPoint.y)
		aPoint.offset(dwFirstPoint, 0f)
		bottomDiag[0] = PointF(aPoint.x, aPoint.y)
		// With a single element, index 1 would be out of range.
		if (elementCount > 1) {
			bottomMainDiag[1] = PointF(aPoint.x, aPoint.y)
		}

		var i = 1
		// Leaves i at elementCount-1 for the final bottom corner. Bottom boundaries in the example
		// are 110, 210, then 300.
		while ( i < elementCount - 1) {
			aPoint.offset(dw, 0f)
			bottomDiag[i] = PointF(aPoint.x, aPoint.y)
			bottomMainDiag[i+1] = PointF(aPoint.x, aPoint.y)
			i ++
		}
		// with a single element the first bottom point already lies at the right edge
		if (elementCount > 1) {
			aPoint.set(w, h)
			bottomDiag[i] = PointF(aPoint.x, aPoint.y)
		}

		// Build element shapes
		for (k in 0 until elementCount) {
			// Quadrilateral: top-left, top-right, bottom-right, bottom-left.
			pathElements[k].apply {
				reset()
				moveTo(topMainDiag[k]!!.x, topMainDiag[k]!!.y)
				lineTo(topDiag[k]!!.x, topDiag[k]!!.y)
				lineTo(bottomDiag[k]!!.x, bottomDiag[k]!!.y)
				lineTo(bottomMainDiag[k]!!.x, bottomMainDiag[k]!!.y)
				close()
			}
		}

		needUpdate = false
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)

		if (w != oldw || h != oldh) {
			needUpdate = true
		}

		update()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		update()

		// Draw elements
		if (paints.size > 0) {
			for (i in 0 until elementCount) {
				canvas.drawPath(pathElements[i], paints[i])
			}
			// An index at or beyond the element count draws no bottom line.
			if (paints.size > selectedElement) {
				pathBottomLine?.let { canvas.drawPath(it, paints[selectedElement]) }
			}
		}
	}

	fun setSelectedElement(idx: Int) {
		if (selectedElement != idx) {
			selectedElement = idx
			// Only the bottom line's color depends on the selection, so the paths are not rebuilt.
			ViewCompat.postInvalidateOnAnimation(this)
		}
	}

}
