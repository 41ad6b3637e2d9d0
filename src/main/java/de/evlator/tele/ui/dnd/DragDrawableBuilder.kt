/*
 * Renders a laid-out view onto a solid rectangle with a soft shadow in a larger bitmap and returns
 * it as a drag image. When tintDisabled is set, the image is layered with a state list that puts a
 * translucent red tint over the view's area in the disabled state.
 */
package de.evlator.tele.ui.dnd

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View

import androidx.core.content.ContextCompat

import de.jalvevia.R

import kotlin.math.min
import kotlin.math.roundToInt

@Deprecated("Use RecyclerItemDnD classes instead")
object DragDrawableBuilder {
    @JvmStatic
    @JvmOverloads
    fun build(
        view: View, tintDisabled: Boolean = true, color: Int = Color.BLACK, shaderColor: Int = 0x7F000000
    ): Drawable {
        // Width and height must both be nonzero, because Bitmap.createBitmap rejects a zero
        // dimension; for example, a 100x50 view gives ew 10, eh 5 and a 115x65 bitmap.
        val w = view.width
        val h = view.height

        val ew = (min(w, h).toFloat() / 5f).roundToInt()
        val eh = ew / 2
        val bitmap = Bitmap.createBitmap(w + ew + eh, h + ew + eh, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        // The shadow has radius ew and no offset. It spreads into margins of eh at the top and
        // left and ew at the right and bottom, so the 100x50 example's rectangle spans 5..105 by
        // 5..55, exactly the view's size.
        paint.setShadowLayer(ew.toFloat(), 0f, 0f, shaderColor)
        paint.color = color

        canvas.drawRect(eh.toFloat(), eh.toFloat(), (bitmap.width - ew).toFloat(), (bitmap.height - ew).toFloat(), paint)
        // Shifting the origin by eh makes the view draw exactly over the rectangle.
        canvas.translate(eh.toFloat(), eh.toFloat())

        view.draw(canvas)

        return if (tintDisabled) {
            val tint = StateListDrawable().apply {
                addState(DragAdapter.Companion.ENABLED_STATE_SET, ContextCompat.getDrawable(view.context, R.drawable.empty))
                // The disabled overlay uses the same insets as the rectangle, so the red tint
                // covers only the view's area and not the shadow margin.
                addState(
                    DragAdapter.Companion.DISABLED_STATE_SET,
                    InsetDrawable(ColorDrawable(0x2FFF0000), eh, eh, ew, ew)
                )
            }

            LayerDrawable(arrayOf<Drawable>(BitmapDrawable(view.resources, bitmap), tint))
        } else {
            BitmapDrawable(view.resources, bitmap)
        }
    }
}
