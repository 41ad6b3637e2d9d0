/*
 * Draws the bitmap of a BitmapCache entry, stored either as one bitmap or as a grid of tiles,
 * translated, cropped or scaled into its bounds. When the entry is not loaded, prepare and draw
 * either load it at once through the cache or enqueue it, depending on flag bit 2. Bounds changes
 * only mark the transform dirty; draw rebuilds the matrix lazily the next time it finds the entry
 * loaded.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;

public class EntryDrawable extends PrepareableDrawable {

    /**
     * Edge length in pixels of a tile; draw steps x and y by this amount across a tiled entry.
     */
    static final int TILE_SIZE = 512;

    static final int TILE_MINIMUM = (4 * TILE_SIZE);

    /**
     * Shared by every instance, so it must not be changed in place; setAlpha and setColorFilter
     * switch to a copy before altering anything.
     */
    private final static Paint PAINT_DEFAULT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

    private final BitmapCache        aBitmapCache;

    final BitmapCache.Entry               aEntry;

    /**
     * Bits read here: 2 enqueues instead of loading directly, 8 uses the entry's crop rectangle
     * and crop sizes, and 0x10 scales with CENTER instead of FILL.
     */
    int               aFlags;

    private Paint             aPaint;

    private Matrix            aMatrix;

    /**
     * Starts false and is set only by onBoundsChange, so until bounds change no matrix is built
     * and the bitmap is drawn untransformed at the origin.
     */
    private boolean           aDirty;

    private Rect              aRect;

    private RectF             aRectSource;

    private RectF             aRectTarget;

    EntryDrawable(final BitmapCache bitmapCache, final BitmapCache.Entry entry, final int flags) {
        super();

        aBitmapCache = bitmapCache;
        aEntry = entry;
        aFlags = flags;

        aPaint = PAINT_DEFAULT;

        // Bit 8 marks the shared entry with flag 4; nothing in this class clears that flag again.
        if ((aFlags & 8) == 8) {
            entry.flags |= 4;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two drawables over the same Entry object count as equal even when their flags or paints
        // differ.
        if (!super.equals(o)) {
            if (o instanceof EntryDrawable) {
                return ((EntryDrawable) o).aEntry == aEntry;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        BitmapCache.release(this);

        super.finalize();
    }

    @Override
    public boolean canDraw() {
        return aEntry.state == BitmapCache.EntryState.LOADED;
    }

    /**
     * A loaded entry gives true and a broken one false at once. Otherwise the entry is loaded
     * synchronously into the cache's shared temp storage, unless bit 2 is set or a load is already
     * running, in which case it is enqueued with this drawable.
     */
    @Override
    public boolean prepare() {
        if (aEntry.state == BitmapCache.EntryState.LOADED) {
            return true;

        } else if (aEntry.state == BitmapCache.EntryState.BROKEN) {
            return false;

        } else if (((aFlags & 2) == 0) && (aEntry.state != BitmapCache.EntryState.LOADING)) {
            return aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);

        } else {
            return aBitmapCache.enqueue(aEntry, this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }

        // The entry's monitor is held for the whole draw, so the state check and the bitmap reads
        // happen under one lock.
        synchronized (aEntry) {
            if (aEntry.state == BitmapCache.EntryState.LOADED) {
                if (aDirty) {
                    if (aMatrix != null) {
                        aMatrix.reset();
                    }

                    if (aRect != null) {
                        copyBounds(aRect);

                    } else {
                        aRect = copyBounds();
                    }

                    if ((aFlags & 8) != 0) {
                        // fit cropped size to bounds

                        if ((aRect.width() == aEntry.realCropWidth) && (aRect.height() == aEntry.realCropHeight)) {
                            // bounds are the same as cropped size
                            if ((aRect.left != 0) || (aRect.top != 0)) {
                                // no scaling, but translating
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                aMatrix.setTranslate(aRect.left, aRect.top);
                                // Example: a crop origin of (100, 50) with bounds at (10, 20) maps
                                // bitmap pixel (100, 50) to (10, 20), because the pre-translate is
                                // applied first.
                                aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);

                            } else if ((aEntry.cropX != 0) || (aEntry.cropY != 0)) {
                                // translating
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                // Bounds sit at the origin here, so only the crop offset is
                                // removed. When both offsets are zero as well, the reset matrix
                                // stays identity and is skipped.
                                aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
                            }

                        } else {
                            // crop and scale to bounds
                            if (aRectSource == null) {
                                aMatrix = new Matrix();
                                aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
                                aRectTarget = new RectF(aRect);

                            } else {
                                aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
                                aRectTarget.set(aRect);
                            }

                            // FILL stretches each axis on its own, so the crop rectangle covers
                            // the bounds exactly without keeping its aspect ratio.
                            aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
                        }

                    } else {
                        // fit scaled bitmap to bounds

                        if ((aRect.width() == aEntry.realWidth) && (aRect.height() == aEntry.realHeight)) {
                            // just translating
                            if ((aRect.left != 0) || (aRect.top != 0)) {
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                aMatrix.setTranslate(aRect.left, aRect.top);
                            }

                        } else {
                            // scale to rect
                            if (aRectSource == null) {
                                aMatrix = new Matrix();
                                aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
                                aRectTarget = new RectF(aRect);

                            } else {
                                aRectSource.set(0, 0, aEntry.realWidth, aEntry.realHeight);
                                aRectTarget.set(aRect);
                            }

                            // CENTER keeps the aspect ratio and centers the bitmap in the bounds
                            // instead of stretching it.
                            if ((aFlags & 0x10) != 0) {
                                aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.CENTER);
                            } else {
                                aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
                            }
                        }
                    }

                    aDirty = false;
                }

                // The save here and the restore below test the same condition, and aMatrix is
                // unchanged between them, so they always pair up.
                if ((aMatrix != null) && !aMatrix.isIdentity()) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.concat(aMatrix);
                }

                // draw tiles row by row
                if (aEntry.bitmaps.length != 1) {
                    // Since y steps by TILE_SIZE, the inner bound columns + y * columns /
                    // TILE_SIZE equals (row + 1) * columns. Example: 3 columns and 6 tiles put
                    // indices 0-2 at x 0, 512 and 1024 on y 0, and indices 3-5 on y 512. The inner
                    // loop does not test the array length, so bitmaps.length must be a multiple of
                    // columns.
                    for (int index = 0, x = 0, y = 0; index < aEntry.bitmaps.length; y += TILE_SIZE) {
                        for (x = 0; index < aEntry.columns + (y * aEntry.columns / TILE_SIZE); ++index, x += TILE_SIZE) {
                            canvas.drawBitmap(aEntry.bitmaps[index], x, y, aPaint);
                        }
                    }

                } else {
                    canvas.drawBitmap(aEntry.bitmaps[0], 0, 0, aPaint);
                }

                if ((aMatrix != null) && !aMatrix.isIdentity()) {
                    canvas.restore();
                }

            } else if ((aFlags & 2) != 0) {
                aBitmapCache.enqueue(aEntry, this);

            } else {
                // no data ...
                BitmapCache.addHolder(aEntry, this);

                // The load runs synchronously while the entry's monitor is still held; this call
                // draws nothing even if the load succeeds.
                aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports cropWidth or width, while draw maps the realCropWidth or realWidth extent onto
        // the bounds.
        if ((aFlags & 8) != 0) {
            return aEntry.cropWidth;
        }

        return aEntry.width;
    }

    @Override
    public int getIntrinsicHeight() {
        if ((aFlags & 8) != 0) {
            return aEntry.cropHeight;
        }

        return aEntry.height;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        aDirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Full alpha on the default paint changes nothing, so the shared paint is kept; any other
        // value gets a private copy first.
        if (aPaint == PAINT_DEFAULT) {
            if (alpha == 255) {
                // no change, just using default paint
                return;
            }

            aPaint = new Paint(PAINT_DEFAULT);
        }

        aPaint.setAlpha(alpha);

        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (aPaint == PAINT_DEFAULT) {
            if (cf == null) {
                // no change, just using default paint
                return;
            }

            aPaint = new Paint(PAINT_DEFAULT);
        }

        aPaint.setColorFilter(cf);

        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Opaque only when entry flag bit 1 is set, bit 2 is clear and the paint alpha is full; a
        // color filter on the paint is not considered.
        return (((aEntry.flags & 1) != 0) && ((aEntry.flags & 2) == 0) && (aPaint.getAlpha() >= 255))
               ? PixelFormat.OPAQUE
               : PixelFormat.TRANSLUCENT;
    }

    void pulse() {
        if (aEntry.state == BitmapCache.EntryState.LOADED) {
            invalidateSelf();
        }
    }

}
