package de.evlator.ui.util;

import android.graphics.Point;
import android.view.View;
import android.view.View.MeasureSpec;

/**
 * Measures views showing content of a given intrinsic size, within the measure specs of onMeasure.
 */
public final class MeasureUtils {

	private MeasureUtils() {
	}

	/**
	 * Keeps the aspect ratio of the content: an exact side fixes the other one; otherwise the
	 * content keeps its intrinsic size, made smaller to fit the at-most limits.
	 *
	 * @param result receives the measured width (x) and height (y), padding included
	 */
	public static void measureDimensionWithAspectRatio(final int intrinsicWidth, final int intrinsicHeight, final int paddingLeft, final int paddingTop,
			final int paddingRight, final int paddingBottom, final int widthMeasureSpec, final int heightMeasureSpec, final Point result) {
		final int paddingWidth = paddingLeft + paddingRight, paddingHeight = paddingTop + paddingBottom;
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final float width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		final float height = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);
		float scale = 1F;
		if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
			scale = width / intrinsicWidth;
		} else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
			scale = height / intrinsicHeight;
		} else {
			if (widthMode == MeasureSpec.AT_MOST) {
				scale = Math.min(scale, width / intrinsicWidth);
			}
			if (heightMode == MeasureSpec.AT_MOST) {
				scale = Math.min(scale, height / intrinsicHeight);
			}
		}
		result.set(View.resolveSize(Math.round(intrinsicWidth * scale) + paddingWidth, widthMeasureSpec),
				View.resolveSize(Math.round(intrinsicHeight * scale) + paddingHeight, heightMeasureSpec));
	}

	/**
	 * For content that covers the view and is cropped: an exact side fixes the other one by the
	 * aspect ratio; otherwise each side takes the intrinsic size, cut at its limit, without
	 * shrinking the other side.
	 *
	 * @param result receives the measured width (x) and height (y), padding included
	 */
	public static void measureDimensionWithAspectRatioOverscan(final int intrinsicWidth, final int intrinsicHeight, final int paddingLeft, final int paddingTop,
			final int paddingRight, final int paddingBottom, final int widthMeasureSpec, final int heightMeasureSpec, final Point result) {
		final int paddingWidth = paddingLeft + paddingRight, paddingHeight = paddingTop + paddingBottom;
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = intrinsicWidth, height = intrinsicHeight;
		if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
			height = Math.round(intrinsicHeight * (float) Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingWidth) / intrinsicWidth);
		} else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
			width = Math.round(intrinsicWidth * (float) Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - paddingHeight) / intrinsicHeight);
		}
		result.set(View.resolveSize(width + paddingWidth, widthMeasureSpec), View.resolveSize(height + paddingHeight, heightMeasureSpec));
	}
}
