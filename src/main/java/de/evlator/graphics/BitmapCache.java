package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Shares decoded image files among the drawables showing them. Each file (with its maximum size)
 * is one entry; acquire() hands out EntryDrawables of an entry, which hold it until released.
 * Entries no drawable holds are dropped by purge().
 * <p>
 * acquire() flags: 1 leaves the loading to the drawable (on prepare or draw), 2 makes the drawable
 * load in the background, 8 crops the image to its non-transparent part, 0x10 keeps the aspect
 * ratio when drawn into other bounds, 32 gives a drawable only for an entry already loaded.
 * Entry flags: 1 the bitmap is opaque, 2 it is drawn scaled, 4 a drawable wants it cropped.
 */
public class BitmapCache {

	enum EntryState {
		NONE, LOADING, LOADED, BROKEN
	}

	static final class Entry {
		final String key;
		final File file;
		final boolean asset;
		final int maxWidth;
		final int maxHeight;

		volatile EntryState state = EntryState.NONE;
		int flags;
		Bitmap[] bitmaps;
		int columns;

		/** Size of the image file. */
		int imageWidth, imageHeight;
		/** Size in which the image is shown. */
		int width, height;
		/** Size of the decoded bitmap (all tiles). */
		int realWidth, realHeight;
		/** Non-transparent part, in bitmap pixels (real) and in shown size. */
		int cropX, cropY, cropWidth, cropHeight, realCropWidth, realCropHeight;
		boolean cropped;

		final ArrayList<WeakReference<EntryDrawable>> holders = new ArrayList<WeakReference<EntryDrawable>>();
		long used;

		Entry(final String key, final File file, final boolean asset, final int maxWidth, final int maxHeight) {
			this.key = key;
			this.file = file;
			this.asset = asset;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}
	}

	private static BitmapCache sInstance;

	private final Resources aResources;
	private final Handler aForegroundHandler;
	private final Handler aBackgroundHandler;
	private final HashMap<String, Entry> aEntries = new HashMap<String, Entry>();

	/**
	 * Decode buffer for loads on the calling threads.
	 */
	final byte[] aTempStorage = new byte[16 * 1024];

	private final byte[] aBackgroundTempStorage = new byte[16 * 1024];

	private BitmapCache(final Resources resources, final Looper looper) {
		aResources = resources;
		aForegroundHandler = new Handler(looper);
		final HandlerThread thread = new HandlerThread("BitmapCache");
		thread.start();
		aBackgroundHandler = new Handler(thread.getLooper());
	}

	/**
	 * @return the cache, created on the first call; looper is the one drawables are pulsed on.
	 */
	public static synchronized BitmapCache getInstance(final Resources resources, final Looper looper) {
		if (sInstance == null) {
			sInstance = new BitmapCache(resources, looper);
		}
		return sInstance;
	}

	/**
	 * @return the cache, or null before getInstance(Resources, Looper).
	 */
	public static synchronized BitmapCache getInstance() {
		return sInstance;
	}

	public Drawable acquire(final File file, final int flags) {
		return acquire(null, file, 0, 0, flags, false);
	}

	public Drawable acquire(final Drawable old, final File file, final int maxWidth, final int maxHeight, final int flags) {
		return acquire(old, file, maxWidth, maxHeight, flags, false);
	}

	/**
	 * @param old      the drawable shown so far; given back if it shows the same entry the same way,
	 *                 released otherwise
	 * @param asset    file is a path in the assets
	 * @param maxWidth 0 for no limit (same for maxHeight)
	 * @return a drawable of the image, or null if it cannot be read (or, with flag 32, is not
	 *         loaded)
	 */
	public Drawable acquire(final Drawable old, final File file, final int maxWidth, final int maxHeight, final int flags, final boolean asset) {
		final Entry entry = getEntry(file, maxWidth, maxHeight, asset);
		if (entry == null || entry.state == EntryState.BROKEN) {
			return null;
		}
		if ((flags & 32) != 0 && entry.state != EntryState.LOADED) {
			return null;
		}
		if ((flags & 1) == 0 && !load(entry, aTempStorage)) {
			return null;
		}
		entry.used = SystemClock.uptimeMillis();
		if (old instanceof EntryDrawable && ((EntryDrawable) old).aEntry == entry && ((EntryDrawable) old).aFlags == flags) {
			addHolder(entry, (EntryDrawable) old);
			return old;
		}
		final EntryDrawable drawable = new EntryDrawable(this, entry, flags);
		synchronized (entry) {
			if (entry.state == EntryState.LOADED && (entry.flags & 4) != 0 && !entry.cropped) {
				crop(entry);
			}
		}
		addHolder(entry, drawable);
		release(old);
		return drawable;
	}

	/**
	 * @return true if the file (acquired without a maximum size) is decoded in memory.
	 */
	public boolean isLoaded(final File file) {
		final Entry entry;
		synchronized (aEntries) {
			entry = aEntries.get(key(file, 0, 0, false));
		}
		return entry != null && entry.state == EntryState.LOADED;
	}

	/**
	 * Drops the entries no drawable holds.
	 */
	public void purge() {
		purge(false);
	}

	/**
	 * Drops the entries no drawable holds; with all, also frees the bitmaps of the held ones (their
	 * drawables load them again when drawn).
	 */
	public void purge(final boolean all) {
		purge(all, 0);
	}

	/**
	 * Drops the entries no drawable holds that were not used in the last age milliseconds.
	 */
	public void purge(final int age) {
		purge(false, age);
	}

	private void purge(final boolean all, final int age) {
		final long now = SystemClock.uptimeMillis();
		synchronized (aEntries) {
			for (final Iterator<Entry> it = aEntries.values().iterator(); it.hasNext(); ) {
				final Entry entry = it.next();
				synchronized (entry) {
					if (!isHeld(entry)) {
						if (now - entry.used >= age) {
							unload(entry);
							it.remove();
						}
					} else if (all) {
						unload(entry);
					}
				}
			}
		}
	}

	/**
	 * Gives a drawable of the cache back; other drawables are ignored.
	 */
	public static void release(final Drawable drawable) {
		if (drawable instanceof EntryDrawable) {
			final Entry entry = ((EntryDrawable) drawable).aEntry;
			synchronized (entry) {
				for (final Iterator<WeakReference<EntryDrawable>> it = entry.holders.iterator(); it.hasNext(); ) {
					final EntryDrawable holder = it.next().get();
					if (holder == null || holder == drawable) {
						it.remove();
					}
				}
				entry.used = SystemClock.uptimeMillis();
			}
		}
	}

	/**
	 * Lets the drawable hold the entry (again).
	 */
	static void addHolder(final Entry entry, final EntryDrawable drawable) {
		synchronized (entry) {
			for (final WeakReference<EntryDrawable> holder : entry.holders) {
				if (holder.get() == drawable) {
					return;
				}
			}
			entry.holders.add(new WeakReference<EntryDrawable>(drawable));
		}
	}

	/**
	 * Decodes the entry on the calling thread unless it is loaded.
	 *
	 * @return true if the entry is loaded
	 */
	boolean load(final Entry entry, final byte[] tempStorage) {
		synchronized (entry) {
			if (entry.state == EntryState.LOADED) {
				return true;
			}
			if (entry.state == EntryState.BROKEN) {
				return false;
			}
			entry.state = EntryState.LOADING;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = tempStorage;
				options.inSampleSize = sampleSize(entry);
				final Bitmap bitmap;
				final InputStream in = open(entry);
				// the decode buffer is shared by all loads on threads other than the cache's own
				synchronized (tempStorage) {
					try {
						bitmap = BitmapFactory.decodeStream(in, null, options);
					} finally {
						in.close();
					}
				}
				if (bitmap == null) {
					entry.state = EntryState.BROKEN;
					return false;
				}
				entry.realWidth = bitmap.getWidth();
				entry.realHeight = bitmap.getHeight();
				entry.flags = (entry.flags & 4) | (bitmap.hasAlpha() ? 0 : 1)
						| ((entry.realWidth != entry.width || entry.realHeight != entry.height) ? 2 : 0);
				if (entry.realWidth > EntryDrawable.TILE_MINIMUM || entry.realHeight > EntryDrawable.TILE_MINIMUM) {
					entry.columns = (entry.realWidth + EntryDrawable.TILE_SIZE - 1) / EntryDrawable.TILE_SIZE;
					final int rows = (entry.realHeight + EntryDrawable.TILE_SIZE - 1) / EntryDrawable.TILE_SIZE;
					final Bitmap[] tiles = new Bitmap[entry.columns * rows];
					for (int row = 0, index = 0; row < rows; ++row) {
						for (int column = 0; column < entry.columns; ++column, ++index) {
							final int x = column * EntryDrawable.TILE_SIZE, y = row * EntryDrawable.TILE_SIZE;
							tiles[index] = Bitmap.createBitmap(bitmap, x, y, Math.min(EntryDrawable.TILE_SIZE, entry.realWidth - x),
									Math.min(EntryDrawable.TILE_SIZE, entry.realHeight - y));
						}
					}
					bitmap.recycle();
					entry.bitmaps = tiles;
				} else {
					entry.columns = 1;
					entry.bitmaps = new Bitmap[] { bitmap };
				}
				entry.cropped = false;
				crop(entry);
				entry.state = EntryState.LOADED;
			} catch (IOException e) {
				Log.e(this, e);
				entry.state = EntryState.BROKEN;
				return false;
			} catch (OutOfMemoryError e) {
				Log.e(this, e);
				// may work after a purge
				entry.state = EntryState.NONE;
				return false;
			}
		}
		pulse(entry);
		return true;
	}

	/**
	 * Lets the entry be loaded in the background for the drawable.
	 *
	 * @return true if the entry is loaded already
	 */
	boolean enqueue(final Entry entry, final EntryDrawable drawable) {
		addHolder(entry, drawable);
		synchronized (entry) {
			if (entry.state == EntryState.LOADED) {
				return true;
			}
			if (entry.state != EntryState.NONE) {
				return false;
			}
			entry.state = EntryState.LOADING;
		}
		aBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				load(entry, aBackgroundTempStorage);
			}
		});
		return false;
	}

	private Entry getEntry(final File file, final int maxWidth, final int maxHeight, final boolean asset) {
		final String key = key(file, maxWidth, maxHeight, asset);
		Entry entry;
		synchronized (aEntries) {
			entry = aEntries.get(key);
		}
		if (entry != null) {
			return entry;
		}
		entry = new Entry(key, file, asset, maxWidth, maxHeight);
		// The shown size is known before the image is decoded, so views can be laid out at once.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			final InputStream in = open(entry);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		float scale = 1F;
		if (maxWidth > 0 && options.outWidth > maxWidth) {
			scale = (float) maxWidth / options.outWidth;
		}
		if (maxHeight > 0 && options.outHeight * scale > maxHeight) {
			scale = (float) maxHeight / options.outHeight;
		}
		entry.imageWidth = options.outWidth;
		entry.imageHeight = options.outHeight;
		entry.width = Math.max(1, Math.round(options.outWidth * scale));
		entry.height = Math.max(1, Math.round(options.outHeight * scale));
		entry.cropWidth = entry.width;
		entry.cropHeight = entry.height;
		synchronized (aEntries) {
			final Entry other = aEntries.get(key);
			if (other != null) {
				return other;
			}
			aEntries.put(key, entry);
		}
		return entry;
	}

	private static String key(final File file, final int maxWidth, final int maxHeight, final boolean asset) {
		return (asset ? "asset:" : "file:") + file.getPath() + '@' + maxWidth + 'x' + maxHeight;
	}

	private InputStream open(final Entry entry) throws IOException {
		return entry.asset ? aResources.getAssets().open(entry.file.getPath()) : new FileInputStream(entry.file);
	}

	/**
	 * @return the largest power of 2 that keeps the decoded image at least as large as shown.
	 */
	private static int sampleSize(final Entry entry) {
		int sample = 1;
		while (entry.imageWidth / (sample * 2) >= entry.width && entry.imageHeight / (sample * 2) >= entry.height) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Finds the non-transparent part of a single bitmap; tiled or opaque images keep all.
	 */
	private static void crop(final Entry entry) {
		if ((entry.flags & 4) == 0 || entry.bitmaps == null) {
			return;
		}
		int x0 = 0, y0 = 0, x1 = entry.realWidth, y1 = entry.realHeight;
		if (entry.bitmaps.length == 1 && (entry.flags & 1) == 0) {
			final Bitmap bitmap = entry.bitmaps[0];
			final int[] row = new int[entry.realWidth];
			x0 = entry.realWidth;
			x1 = 0;
			y0 = -1;
			for (int y = 0; y < entry.realHeight; ++y) {
				bitmap.getPixels(row, 0, entry.realWidth, 0, y, entry.realWidth, 1);
				for (int x = 0; x < entry.realWidth; ++x) {
					if ((row[x] & 0xFF000000) != 0) {
						if (y0 < 0) {
							y0 = y;
						}
						y1 = y + 1;
						x0 = Math.min(x0, x);
						x1 = Math.max(x1, x + 1);
					}
				}
			}
			if (y0 < 0) {
				// fully transparent: nothing to cut to
				x0 = y0 = 0;
				x1 = entry.realWidth;
				y1 = entry.realHeight;
			}
		}
		entry.cropX = x0;
		entry.cropY = y0;
		entry.realCropWidth = x1 - x0;
		entry.realCropHeight = y1 - y0;
		entry.cropWidth = Math.max(1, Math.round((float) entry.realCropWidth * entry.width / entry.realWidth));
		entry.cropHeight = Math.max(1, Math.round((float) entry.realCropHeight * entry.height / entry.realHeight));
		entry.cropped = true;
	}

	private static boolean isHeld(final Entry entry) {
		for (final Iterator<WeakReference<EntryDrawable>> it = entry.holders.iterator(); it.hasNext(); ) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
		return !entry.holders.isEmpty();
	}

	private static void unload(final Entry entry) {
		if (entry.state == EntryState.LOADED) {
			entry.state = EntryState.NONE;
			entry.bitmaps = null;
		}
	}

	/**
	 * Lets the drawables of the entry redraw, on the looper of the cache.
	 */
	private void pulse(final Entry entry) {
		aForegroundHandler.post(new Runnable() {
			@Override
			public void run() {
				final ArrayList<EntryDrawable> drawables = new ArrayList<EntryDrawable>();
				synchronized (entry) {
					for (final WeakReference<EntryDrawable> holder : entry.holders) {
						final EntryDrawable drawable = holder.get();
						if (drawable != null) {
							drawables.add(drawable);
						}
					}
				}
				for (final EntryDrawable drawable : drawables) {
					drawable.pulse();
				}
			}
		});
	}
}
