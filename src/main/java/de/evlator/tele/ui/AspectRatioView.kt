/*
 * Measures a frame to a fixed 16:9 shape, with the ratio looked up from a SparseArray keyed by an
 * int constant. Tablets get a fixed height in dp, and the width is derived from it. Phones derive
 * the height from the width, and in landscape that width is taken from the display height.
 */
package de.evlator.tele.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout

import de.evlator.tele.model.AppManager

/**
 * Ein FrameLayout, welches das Seitenverhältnis 16:9 beibehält.
 */
class AspectRatioView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Das Seitenverhältnis 16:9.
     */
    private val aspectRatio = ASPECT_RATIO_16_9

    /**
     * Pre-defined aspect ratios.
     */
    private val aspectRatios = SparseArray<Float>()

    init {

        // Stores height divided by width, so onMeasure multiplies a width by it or divides a
        // height by it.
        aspectRatios.put(ASPECT_RATIO_16_9, 9f / 16f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var w: Int
        var h: Int

        w = View.MeasureSpec.getSize(widthMeasureSpec)

        val modeW = View.MeasureSpec.getMode(widthMeasureSpec)

        val isTablet = AppManager.isTabletApp()
        val landscape =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        if (modeW != View.MeasureSpec.UNSPECIFIED) {
            if (isTablet) {
                // Example: at density 2.0, h = 250 * 2 = 500 and w = 500 / 0.5625 = 888.
                h = (TABLET_MAX_HEIGHT * resources.displayMetrics.density).toInt()

                w = (h / aspectRatios.get(aspectRatio)).toInt()
            } else {
                if (landscape) {
                    w = resources.displayMetrics.heightPixels
                }
                // Example: a width of 1080 gives h = 1080 * 0.5625 = 607.
                h = (w * aspectRatios.get(aspectRatio)).toInt()
            }
        } else {
            // With no width bound, the -1 values fall through to the default FrameLayout
            // measuring.
            h = -1
            w = -1
        }

        // is there a sensible size?
        if (h > 0 || w > 0) {
            setMeasuredDimension(w, h)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object {

        /**
         * Aspect ratio value for 16:9.
         */
        private val ASPECT_RATIO_16_9 = 1


        private val TAG = "AspectRatioView"


        /**
         * Feste Höhe auf Tablets in dp.
         */
        private val TABLET_MAX_HEIGHT = 250

    }
}
