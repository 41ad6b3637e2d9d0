package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Shows a bitmap too large for one texture: it is split into tiles of 512 pixels, drawn scaled to
 * the bounds. Bitmaps small enough become plain BitmapDrawables.
 */
public class LargeBitmapDrawable extends Drawable {

	private static final int TILE_SIZE = 512;

	/**
	 * Bitmaps with a side above this size are tiled.
	 */
	private static final int TILE_MINIMUM = 4 * TILE_SIZE;

	private final Bitmap[] aTiles;
	private final int aColumns;
	private final int aWidth;
	private final int aHeight;
	private final int aIntrinsicWidth;
	private final int aIntrinsicHeight;
	private final Paint aPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private LargeBitmapDrawable(final Bitmap[] tiles, final int columns, final int width, final int height, final int intrinsicWidth,
			final int intrinsicHeight) {
		aTiles = tiles;
		aColumns = columns;
		aWidth = width;
		aHeight = height;
		aIntrinsicWidth = intrinsicWidth;
		aIntrinsicHeight = intrinsicHeight;
	}

	/**
	 * @return a drawable of the bitmap; a tiled one takes the tiles and recycles the bitmap.
	 */
	public static Drawable newDrawable(final Resources res, final Bitmap bitmap) {
		final int width = bitmap.getWidth(), height = bitmap.getHeight();
		if (width <= TILE_MINIMUM && height <= TILE_MINIMUM) {
			return new BitmapDrawable(res, bitmap);
		}
		final int columns = (width + TILE_SIZE - 1) / TILE_SIZE, rows = (height + TILE_SIZE - 1) / TILE_SIZE;
		final Bitmap[] tiles = new Bitmap[columns * rows];
		for (int row = 0, index = 0; row < rows; ++row) {
			for (int column = 0; column < columns; ++column, ++index) {
				final int x = column * TILE_SIZE, y = row * TILE_SIZE;
				tiles[index] = Bitmap.createBitmap(bitmap, x, y, Math.min(TILE_SIZE, width - x), Math.min(TILE_SIZE, height - y));
			}
		}
		final int intrinsicWidth = bitmap.getScaledWidth(res.getDisplayMetrics()), intrinsicHeight = bitmap.getScaledHeight(res.getDisplayMetrics());
		bitmap.recycle();
		return new LargeBitmapDrawable(tiles, columns, width, height, intrinsicWidth, intrinsicHeight);
	}

	/**
	 * @return a new drawable sharing the bitmaps, with bounds and alpha of its own.
	 */
	public static Drawable duplicate(final Resources res, final Drawable drawable) {
		if (drawable instanceof LargeBitmapDrawable) {
			final LargeBitmapDrawable d = (LargeBitmapDrawable) drawable;
			return new LargeBitmapDrawable(d.aTiles, d.aColumns, d.aWidth, d.aHeight, d.aIntrinsicWidth, d.aIntrinsicHeight);
		}
		if (drawable instanceof BitmapDrawable) {
			return new BitmapDrawable(res, ((BitmapDrawable) drawable).getBitmap());
		}
		return drawable.getConstantState().newDrawable(res);
	}

	/**
	 * Frees the bitmaps of a drawable made here; no drawable sharing them may be drawn after.
	 */
	public static void recycle(final Drawable drawable) {
		if (drawable instanceof LargeBitmapDrawable) {
			for (final Bitmap tile : ((LargeBitmapDrawable) drawable).aTiles) {
				tile.recycle();
			}
		} else if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}

	@Override
	public void draw(final Canvas canvas) {
		final Rect bounds = getBounds();
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.scale((float) bounds.width() / aWidth, (float) bounds.height() / aHeight);
		for (int index = 0; index < aTiles.length; ++index) {
			canvas.drawBitmap(aTiles[index], (index % aColumns) * TILE_SIZE, (index / aColumns) * TILE_SIZE, aPaint);
		}
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth() {
		return aIntrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return aIntrinsicHeight;
	}

	@Override
	public void setAlpha(final int alpha) {
		aPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
		aPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
