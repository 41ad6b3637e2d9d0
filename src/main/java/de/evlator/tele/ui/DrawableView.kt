/*
 * A view group that draws one replaceable `Drawable` on its own canvas and positions no children.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.ViewGroup

public class DrawableView(context: Context) : ViewGroup(context) {

    private var drawable: Drawable? = null

	init {
		// A `ViewGroup` skips `onDraw` unless this is cleared.
		setWillNotDraw(false)
	}

	public fun setDrawable(drawable: Drawable?) {
        if (this.drawable !== drawable) {
			// The old drawable is detached first so its invalidations stop reaching this view.
			this.drawable?.callback = null
            this.drawable = drawable
			drawable?.callback = this
			invalidate()
        }
    }

	override fun verifyDrawable(who: Drawable): Boolean {
		return if (!super.verifyDrawable(who)) {
			// Accepting the current drawable lets its `invalidateSelf` calls redraw this view.
			return who === drawable
		} else true
	}

	override fun onDraw(canvas: Canvas) {
		drawable?.draw(canvas)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // nothing to do
    }
}
