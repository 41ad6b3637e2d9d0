package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes nine-patch drawables from plain bitmaps drawn at run time.
 */
public final class NinePatchBitmapFactory {

	/**
	 * Marks a patch without a single color (the renderer must draw it).
	 */
	private static final int NO_COLOR = 0x00000001;

	private NinePatchBitmapFactory() {
	}

	/**
	 * @param left   first column of the stretched area
	 * @param top    first row of the stretched area
	 * @param right  column after the stretched area
	 * @param bottom row after the stretched area
	 * @return a drawable stretching only the area [left, right) x [top, bottom) of the bitmap, with
	 *         the given padding
	 */
	public static NinePatchDrawable createNinePatchDrawable(final Resources res, final Bitmap bitmap, final int left, final int top, final int right,
			final int bottom, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
		final Rect padding = new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// Res_png_9patch as the platform reads it: counts, offsets, padding, divs, colors.
		final ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
		chunk.put((byte) 0x01);
		chunk.put((byte) 2);
		chunk.put((byte) 2);
		chunk.put((byte) 9);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(padding.left);
		chunk.putInt(padding.right);
		chunk.putInt(padding.top);
		chunk.putInt(padding.bottom);
		chunk.putInt(0);
		chunk.putInt(left);
		chunk.putInt(right);
		chunk.putInt(top);
		chunk.putInt(bottom);
		for (int i = 0; i < 9; ++i) {
			chunk.putInt(NO_COLOR);
		}
		return new NinePatchDrawable(res, bitmap, chunk.array(), padding, null);
	}
}
