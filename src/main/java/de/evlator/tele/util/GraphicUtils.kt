/*
 * Stateless geometry helpers for touch handling plus one bitmap builder. The distance overloads
 * all funnel into either the Euclidean distance(x1, y1, x2, y2) or the one-axis absolute
 * difference. Overloads taking a MotionEvent read the pointer at actionIndex, while the Raw
 * variants use rawX/rawY screen coordinates. center returns the midpoint of two points or of the
 * first two pointers, writing into a caller-supplied PointF or a new one. measureScale returns the
 * factor that fits a source rectangle inside a target.
 */
package de.evlator.tele.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.MotionEvent

import androidx.core.content.ContextCompat

import de.jalvevia.R

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object GraphicUtils {

    /**
     * Produces a 120x120 bitmap: a filled circle in notificationBackgroundColor with the drawable
     * in a 96x96 box at the offsets. Returns null for a null drawable; if drawing throws, the
     * bitmap is returned as far as it got, or null if creation itself failed.
     */
    fun createBitmapFromDrawableForBigPictureIcon(ctx:Context, d:Drawable?):Bitmap? {
        if (d == null) return null;

        var hOffset = 12;
        var vOffset = hOffset;

        // Resource offsets are added to the default inset; both stay unchanged if one is missing.
        try {
            // Reading the horizontal value into a local before the vertical lookup is what keeps
            // both offsets untouched when either resource is missing.
            val horizontal = ctx.resources.getInteger(R.integer.big_picture_icon_horizontal_offset);
            vOffset += ctx.resources.getInteger(R.integer.big_picture_icon_vertical_offset);
            hOffset += horizontal;
        } catch (e:Resources.NotFoundException) {
            e.printStackTrace();
        }

        var b:Bitmap? = null;

        try {
            // output icon will be 120x120.
            val size:Int = 120;

            b = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);

            with(Canvas(b)) {
                // Draw background circle.
                val p:Paint = Paint ().apply {
                    color = ContextCompat.getColor(ctx, R.color.notificationBackgroundColor);
                    flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG;
                }

                // With size 120 the centre is 60 and the radius is 60, so the circle touches all
                // four edges.
                val center = (size shr 1).toFloat();

                drawCircle(center, center, center, p);

                // With the default offset of 12 the drawable spans 12 to 108 on both axes, exactly
                // centred; the resource offsets shift it off centre.
                d.setBounds(hOffset, vOffset, hOffset + 96, vOffset + 96);
                d.draw(this);
            }
        } catch (e:Exception) {
            Log.e(GraphicUtils::class.java, "Error creating bitmap from drawable");
            e.printStackTrace ();
        }

        return b;
    }

    fun distance(point1:PointF, point2:PointF):Float { return distance (point1.x, point1.y, point2.x, point2.y); }

    fun distance(point:PointF, x:Float, y:Float):Float { return distance (point.x, point.y, x, y); }

    fun distance(event:MotionEvent, x:Float, y:Float):Float {
        // For pointer down and up events actionIndex names the changing pointer; for ACTION_MOVE
        // it is 0, the first pointer.
        val index = event.actionIndex;

        return distance (event.getX(index), event.getY(index), x, y);
    }

    fun distanceRaw(event:MotionEvent, x:Float, y:Float):Float { return distance (event.rawX, event.rawY, x, y); }

    fun distance(point:PointF, event:MotionEvent):Float {
        val index = event.actionIndex;

        return distance (point.x, point.y, event.getX(index), event.getY(index));
    }

    fun distanceRaw(point:PointF, event:MotionEvent):Float { return distance (point.x, point.y, event.rawX, event.rawY); }

    /**
     * Example: (0,0) to (3,4) gives sqrt(9+16) = 5.
     */
    fun distance(x1:Float, y1:Float, x2:Float, y2:Float):Float {
        val dx = x1 - x2;
        val dy = y1 - y2;

        return abs (sqrt (dx * dx + dy * dy)).toFloat();
    }

    /**
     * One-axis distance, e.g. p1 = 2 and p2 = 7 gives 5.
     */
    fun distance(p1:Float, p2:Float):Float { return abs (p1 - p2); }

    fun distanceX(point1:PointF, point2:PointF):Float { return distance (point1.x, point2.x); }

    fun distanceX(point:PointF, event:MotionEvent):Float { return distance (point.x, event.getX(event.actionIndex)); }

    fun distanceRawX(point:PointF, event:MotionEvent):Float { return distance (point.x, event.rawX); }

    fun distanceX(event:MotionEvent, x:Float):Float { return distance (event.getX(event.actionIndex), x); }

    fun distanceRawX(event:MotionEvent, x:Float):Float { return distance (event.rawX, x); }

    fun distanceX(point:PointF, x:Float):Float { return distance (point.x, x); }

    fun distanceY(point1:PointF, point2:PointF):Float { return distance (point1.y, point2.y); }

    fun distanceY(point:PointF, event:MotionEvent):Float { return distance (point.y, event.getY(event.actionIndex)); }

    fun distanceRawY(point:PointF, event:MotionEvent):Float { return distance (point.y, event.rawY); }

    fun distanceY(event:MotionEvent, y:Float):Float { return distance (event.getY(event.actionIndex), y); }

    fun distanceRawY(event:MotionEvent, y:Float):Float { return distance (event.rawY, y); }

    fun distanceY(point:PointF, y:Float):Float { return distance (point.y, y); }

    /**
     * Example: point (0,0) and pointer (3,4) gives max(3, 4, 5) = 5.
     */
    fun distanceMax(point:PointF, event:MotionEvent):Float { return max(max(distanceX(point, event), distanceY(point, event)), distance(point, event)); }

    fun distanceMaxRaw(point:PointF, event:MotionEvent):Float { return max(max(distanceRawX(point,event), distanceRawY(point,event)), distanceRaw(point, event)); }

    /**
     * Span between the first two pointers, as used for pinch gestures; returns 0 with a single
     * pointer.
     */
    fun distance(event:MotionEvent):Float {
        if (event.pointerCount > 1) {
            return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        }

        return .0f;
    }

    fun center(x1:Float, y1:Float, x2:Float, y2:Float, target:PointF):PointF {
        target.set ((x1 + x2) / 2.0f, (y1 + y2) / 2.0f);
        return target;
    }

    fun center(x1:Float, y1:Float, x2:Float, y2:Float):PointF {
        return center(x1, y1, x2, y2, PointF());
    }

    fun center(event:MotionEvent, target:PointF):PointF {
        with(event) {
            // With two or more pointers, only pointers 0 and 1 are averaged.
            if (pointerCount > 1) {
                return center (getX(0), getY(0), getX(1), getY(1), target);
            }

            // With one pointer, getX()/getY() give that pointer's position, so the centre is the
            // touch point itself.
            target.set (getX(), getY());

            return target;
        }
    }

    fun center(event:MotionEvent):PointF { return center(event, PointF()); }

    fun measureScale(targetWidth:Int, targetHeight:Int, sourceWidth:Int, sourceHeight:Int):Float {
        return measureScale(targetWidth.toFloat(), targetHeight.toFloat(), sourceWidth.toFloat(), sourceHeight.toFloat());
    }

    /**
     * Euclidean distance, e.g. (0,0) and (6,8) gives 10.
     */
    fun spacing(x0:Float, y0:Float, x1:Float, y1:Float):Float {
        val dx = x0 - x1;
        val dy = y0 - y1;

        return sqrt (dx * dx + dy * dy).toFloat();
    }

    fun measureScale(target:Float, source:Float):Float { return target / source; }

    /**
     * scale source rect -> target rect, return scale factor.
     */
    fun measureScale(targetWidth:Float, targetHeight:Float, sourceWidth:Float, sourceHeight:Float):Float {
        // Tries the width ratio first; if the height scaled by it would exceed the target, the
        // height ratio wins instead. Example: target 100x100 and source 200x400 give a width ratio
        // of 0.5; 100/0.5 = 200 < 400, so the result is 0.25, and 400 x 0.25 = 100 fits.
        val scale = measureScale(targetWidth, sourceWidth);

        if (targetHeight / scale < sourceHeight) {
            return measureScale(targetHeight, sourceHeight)
        }

        return scale;
    }
}
