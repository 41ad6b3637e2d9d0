/*
 * Extends TextView so that, when the globalScaleAware attribute is true, text size is multiplied
 * by a shared factor from GlobalScaleService. Init reads the attribute and caches the unscaled
 * pixel size. Attaching subscribes to the factor and reapplies it, and detaching unsubscribes.
 * setTextSize converts each new size to pixels, caches it, then applies the factor.
 */
package de.evlator.tele.ui

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import androidx.lifecycle.Observer
import de.evlator.widget.TextView
import de.jalvevia.R

class TextViewScalable @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0):TextView(context, attrs, defStyleAttr) {

    private var windowAttached = false

    private var globalTextScale = 1.0f
    private val globalScaleObserver = Observer<Float> { onGlobalScaleChanged(it) }
    /**
     * Set only in init; when false, no observer is registered and sizes pass through unchanged.
     */
    private var isGlobalTextScaleAware: Boolean = false

    // unscaled text size in pixels
    private var cachedSize = 0f

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.View, defStyleAttr, 0).run {
            for(i in 0 until indexCount) {
                val index = getIndex(i)

                when(index) {
                    R.styleable.View_globalScaleAware -> {
                        isGlobalTextScaleAware = getBoolean(index, false)
                    }
                }
            }
            recycle()
        }

        if(isGlobalTextScaleAware) {
            cachedSize = textSize
            updateViewWithGlobalScale()
        }
    }

    @Suppress("deprecation")
    private fun updateViewWithGlobalScale() {
        // Calls super directly so the scaled value is not fed back through the override into
        // cachedSize.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedSize * globalTextScale)
    }

    private fun onGlobalScaleChanged(newScale: Float) {
        globalTextScale = newScale
        if(isGlobalTextScaleAware)
            updateViewWithGlobalScale()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        windowAttached = true

        if(isGlobalTextScaleAware) {
            GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
            // Reading the current factor here covers changes made while the view was detached.
            globalTextScale = GlobalScaleService.textScale
            updateViewWithGlobalScale()
        }
    }

    override fun onDetachedFromWindow() {
        windowAttached = false
        if(isGlobalTextScaleAware)
            // Pairs with observeForever in attach, so the service stops holding this view.
            GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
        super.onDetachedFromWindow()
    }

    override fun setTextSize(unit: Int, size: Float) {
        var theUnit = unit
        var theSize = size

        if(isGlobalTextScaleAware) {
            // Example: 16sp with scaledDensity 2 caches 32px, and a factor of 1.5 gives 48px.
            cachedSize = TypedValue.applyDimension(unit, size, (context?.resources?:Resources.getSystem()).displayMetrics)
            theUnit = TypedValue.COMPLEX_UNIT_PX
            theSize = cachedSize * globalTextScale
        }
        super.setTextSize(theUnit, theSize)
    }
}
