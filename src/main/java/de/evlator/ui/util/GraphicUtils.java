/*
 * Static geometry helpers for touch and bitmap handling: straight and per-axis distances between
 * points and MotionEvent pointers, pinch spans and centres, scale ratios that fit or fill one size
 * into another, trimming transparent borders, and a power-of-two factor from two sizes.
 */
package de.evlator.ui.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

public class GraphicUtils {
	private GraphicUtils() {}

	public static float distance(PointF pA, PointF pB) {
		return distance(pA.x, pA.y, pB.x, pB.y);
	}

	public static float distance(PointF pStart, float pX, float pY) {
		return distance(pStart.x, pStart.y, pX, pY);
	}

	/**
	 * Uses the pointer of the current action in view coordinates; the Raw variants use getRawX and
	 * getRawY screen coordinates instead.
	 */
	public static float distance(MotionEvent pEvent, float pX, float pY) {
		int aIndex;

		aIndex = pEvent.getActionIndex();
		return distance(pEvent.getX(aIndex), pEvent.getY(aIndex), pX, pY);
	}

	public static float distanceRaw(MotionEvent pEvent, float pX, float pY) {
		return distance(pEvent.getRawX(), pEvent.getRawY(), pX, pY);
	}

	public static float distance(PointF pStart, MotionEvent pEvent) {
		int aIndex;

		aIndex = pEvent.getActionIndex();
		return distance(pStart.x, pStart.y, pEvent.getX(aIndex), pEvent.getY(aIndex));
	}

	public static float distanceRaw(PointF pStart, MotionEvent pEvent) {
		return distance(pStart.x, pStart.y, pEvent.getRawX(), pEvent.getRawY());
	}

	public static float distance(float pAx, float pAy, float pBx, float pBy) {
		pAx -= pBx;
		pAy -= pBy;

		// Example: (0,0) to (3,4) gives 5.
		return (float)Math.abs(Math.sqrt(pAx * pAx + pAy * pAy));
	}

	public static float distance(float pA, float pB) {
		return Math.abs(pA - pB);
	}

	public static float distanceX(PointF pA, PointF pB) {
		return distance(pA.x, pB.x);
	}

	public static float distanceX(PointF pStart, MotionEvent pEvent) {
		return distance(pStart.x, pEvent.getX(pEvent.getActionIndex()));
	}

	public static float distanceRawX(PointF pStart, MotionEvent pEvent) {
		return distance(pStart.x, pEvent.getRawX());
	}

	public static float distanceX(MotionEvent pEvent, float pX) {
		return distance(pEvent.getX(pEvent.getActionIndex()), pX);
	}

	public static float distanceRawX(MotionEvent pEvent, float pX) {
		return distance(pEvent.getRawX(), pX);
	}

	public static float distanceX(PointF pStart, float pX) {
		return distance(pStart.x, pX);
	}

	public static float distanceY(PointF pA, PointF pB) {
		return distance(pA.y, pB.y);
	}

	public static float distanceY(PointF pStart, MotionEvent pEvent) {
		return distance(pStart.y, pEvent.getY(pEvent.getActionIndex()));
	}

	public static float distanceRawY(PointF pStart, MotionEvent pEvent) {
		return distance(pStart.y, pEvent.getRawY());
	}

	public static float distanceY(MotionEvent pEvent, float pY) {
		return distance(pEvent.getY(pEvent.getActionIndex()), pY);
	}

	public static float distanceRawY(MotionEvent pEvent, float pY) {
		return distance(pEvent.getRawY(), pY);
	}

	public static float distanceY(PointF pStart, float pY) {
		return distance(pStart.y, pY);
	}

	/**
	 * Largest of the x gap, the y gap and the straight distance, all measured to the action
	 * pointer.
	 */
	public static float distanceMax(PointF pStart, MotionEvent pEvent) {
		return Math.max(Math.max(distanceX(pStart, pEvent), distanceY(pStart, pEvent)), distance(pStart, pEvent));
	}

	public static float distanceMaxRaw(PointF pStart, MotionEvent pEvent) {
		return Math.max(Math.max(
				distanceRawX(pStart, pEvent), distanceRawY(pStart, pEvent)), distanceRaw(pStart, pEvent)
		);
	}

	/**
	 * Span between the first two pointers, as for a pinch; 0 with only one pointer.
	 */
	public static float distance(MotionEvent pEvent) {
		if (pEvent.getPointerCount() > 1) {
			return distance(pEvent.getX(0), pEvent.getY(0), pEvent.getX(1), pEvent.getY(1));
		} else {
			return 0F;
		}
	}

	/**
	 * Writes the midpoint into pResult and returns it, so callers can reuse one PointF.
	 */
	public static PointF center(float pXa, float pYa, float pXb, float pYb, PointF pResult) {
		pResult.x = (pXa + pXb) / 2F;
		pResult.y = (pYa + pYb) / 2F;
		return pResult;
	}

	public static PointF center(float pXa, float pYa, float pXb, float pYb) {
		return center(pXa, pYa, pXb, pYb, new PointF());
	}

	/**
	 * With one pointer, the centre is that pointer's position.
	 */
	public static PointF center(MotionEvent pEvent, PointF pResult) {
		if (pEvent.getPointerCount() > 1) {
			return center(pEvent.getX(0), pEvent.getY(0), pEvent.getX(1), pEvent.getY(1), pResult);
		} else {
			pResult.x = pEvent.getX();
			pResult.y = pEvent.getY();
			return pResult;
		}
	}

	public static PointF center(MotionEvent pEvent) {
		return center(pEvent, new PointF());
	}

	/**
	 * The int overloads convert to float and delegate; the Up variant never returns below 1 and
	 * the Down variant never above 1.
	 */
	public static float measureScale(int pBoundsWidth, int pBoundsHeight, int pTargetWidth, int pTargetHeight) {
		return measureScale((float) pBoundsWidth, (float) pBoundsHeight, (float) pTargetWidth, (float) pTargetHeight);
	}

	public static float measureScaleUp(int pBoundsWidth, int pBoundsHeight, int pTargetWidth, int pTargetHeight) {
		return Math.max(1F, measureScale((float) pBoundsWidth, (float) pBoundsHeight, (float) pTargetWidth, (float) pTargetHeight));
	}

	public static float measureScaleDown(int pBoundsWidth, int pBoundsHeight, int pTargetWidth, int pTargetHeight) {
		return Math.min(1F, measureScale((float) pBoundsWidth, (float) pBoundsHeight, (float) pTargetWidth, (float) pTargetHeight));
	}

	public static float measureScaleOverscan(int pBoundsWidth, int pBoundsHeight, int pTargetWidth, int pTargetHeight) {
		return measureScaleOverscan((float) pBoundsWidth, (float) pBoundsHeight, (float) pTargetWidth, (float) pTargetHeight);
	}

	/**
	 * Gives the same value as the four-float distance.
	 */
	public static float spacing(float x0, float y0, float x1, float y1) {
		final float deltaX = x0 - x1, deltaY = y0 - y1;
		return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
	
	/**
	 * Returns the smaller of the bounds/target ratios for width and height. Example: bounds
	 * 200x100 and target 100x100 give width ratio 2; 100/2=50 is below 100, so the height ratio 1
	 * is used.
	 */
	public static float measureScale(float pBoundsWidth, float pBoundsHeight, float pTargetWidth, float pTargetHeight) {
		float	aScale;

		aScale = measureScale(pBoundsWidth, pTargetWidth);
		if (measureScale(pBoundsHeight, aScale) < pTargetHeight) {
			// height does not fit -> scale by height
			aScale = measureScale(pBoundsHeight, pTargetHeight);
		}
		return aScale;
	}

	/**
	 * The reversed test returns the larger ratio; with 200x100 and 100x100 it keeps 2.
	 */
	public static float measureScaleOverscan(float pBoundsWidth, float pBoundsHeight, float pTargetWidth, float pTargetHeight) {
		float	aScale;

		aScale = measureScale(pBoundsWidth, pTargetWidth);
		if (measureScale(pBoundsHeight, aScale) > pTargetHeight) {
			// height not filled -> scale by height
			aScale = measureScale(pBoundsHeight, pTargetHeight);
		}
		return aScale;
	}

	/**
	 * A zero target gives infinity or NaN under float division.
	 */
	public static float measureScale(float pBoundsDimension, float pTargetDimension) {
		return pBoundsDimension / pTargetDimension;
	}
	
	/**
	 * Scans inward from each edge, dropping rows and then columns whose pixels all have alpha 0.
	 * Returns the input unchanged if it has no alpha or nothing is trimmed, null after recycling
	 * it if every pixel is transparent, and otherwise a new cropped bitmap with the input
	 * recycled.
	 */
	public static Bitmap cropBitmapByAlpha(Bitmap bitmap) {
		if (bitmap.hasAlpha()) {
			final int w = bitmap.getWidth(), h = bitmap.getHeight();
			boolean trim;
			int x0 = 0, y0 = 0, x1 = w, y1 = h, x, y;

			// transparent rows at the top
			for(trim = true; trim && y0<y1; ) {
				for(x=0; x<x1; x++) {
					// A pixel counts as transparent only when its alpha byte is zero.
					trim = (bitmap.getPixel(x,y0) & 0xFF000000) == 0;
					if (!trim) {
						break;
					}
				}
				if (trim) {
					y0++;
				}
			}
			// transparent rows at the bottom
			for(trim = true; trim && y0<y1; ) {
				for(x=0; x<x1; x++) {
					trim = (bitmap.getPixel(x,y1-1) & 0xFF000000) == 0;
					if (!trim) {
						break;
					}
				}
				if (trim) {
					y1--;
				}
			}
			// transparent columns at the left
			for(trim = true; trim && x0<x1; ) {
				// Column scans cover only the rows left after trimming, y0 to y1.
				for(y=y0; y<y1; y++) {
					trim = (bitmap.getPixel(x0,y) & 0xFF000000) == 0;
					if (!trim) {
						break;
					}
				}
				if (trim) {
					x0++;
				}
			}
			// transparent columns at the right
			for(trim = true; trim && x0<x1; ) {
				for(y=y0; y<y1; y++) {
					trim = (bitmap.getPixel(x1-1,y) & 0xFF000000) == 0;
					if (!trim) {
						break;
					}
				}
				if (trim) {
					x1--;
				}
			}
			if (x0 == 0 && y0 == 0 && x1 == bitmap.getWidth() && y1 == bitmap.getHeight()) {
				return bitmap;
			} else if (x0 == x1 || y0 == y1) {
				// fully transparent
				bitmap.recycle();
				return null;
			} else {
				// finally recycles the source even if createBitmap throws.
				try {
					return Bitmap.createBitmap(bitmap, x0, y0, x1 - x0, y1 - y0);
				} finally {
					bitmap.recycle();
				}
			}
		} else {
			return bitmap;
		}
	}

	/**
	 * Takes the integer ratio target/source per side, keeps the larger one and rounds it down to a
	 * power of two. Returns 1 when the ratio is at most 1 or any size is not positive. Example:
	 * source 100x100 and target 700x300 give max(7,3)=7, which becomes 4.
	 */
	public static int calculateBitmapSampleSize(int pSourceWidth, int pSourceHeight, int pTargetWidth, int pTargetHeight) {
		if (pSourceWidth > 0 && pSourceHeight > 0 && pTargetWidth > 0 && pTargetHeight > 0) {
			pSourceWidth = Math.max(pTargetWidth  / pSourceWidth,
					pTargetHeight / pSourceHeight);
			if (pSourceWidth > 1) {
				pTargetWidth = Integer.MIN_VALUE;

				// widen the sign-extended mask until it reaches the highest set bit
				while ((pTargetWidth & pSourceWidth) == 0) {
					pTargetWidth >>= 1;
				}

				// Only the highest set bit survives: for 7 (binary 111) the mask covers bits 31 to
				// 2, and the result is 4.
				return pTargetWidth & pSourceWidth;
			} else {
				// no scale needed
				return 1;
			}
		} else {
			// skip, unable to calculate
			return 1;
		}
	}
}
