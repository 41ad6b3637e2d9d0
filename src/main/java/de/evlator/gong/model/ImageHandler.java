/*
 * Loads images from URLs on a background thread and hands out drawables that show a fallback until
 * the decoded image arrives. getDrawable keeps one ImageLoadJob per distinct URL, grouped by URL
 * hash, and gives each caller its own ImageDrawable, tracked by a weak reference in the job. The
 * first draw of an ImageDrawable whose job has not passed posts the job to the background handler.
 * Its HTTP task decodes the stream, stores the shared drawable, marks the job passed and posts to
 * the main-looper handler, which invalidates every live ImageDrawable so each picks up the result
 * on its next draw. trim and trimHard release jobs no drawable still needs and recycle their
 * shared image.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;

import de.evlator.graphics.LargeBitmapDrawable;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.teleepg.base.R;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ImageHandler {

	/**
	 * Shared zero-length start value for holders arrays, so a new job allocates nothing before its
	 * first claim; growth always copies into a fresh array, so this instance is never written.
	 */
	private static final Reference<ImageDrawable>[] EMPTY_HOLDERS = new Reference[0];

	/**
	 * Created lazily by getInstance; the handlers and ImageDrawable reach the context, handlers
	 * and HTTP client through it.
	 */
	private static ImageHandler aInstance;

	private BackgroundHandler aBackgroundHandler;

	private ForegroundHandler aForegroundHandler;

	/**
	 * Job being fetched on the background thread, or null; read and written only inside
	 * synchronized(aInstance), so draw can avoid posting a duplicate request.
	 */
	private ImageLoadJob aRunning;

	/**
	 * Keyed by url.hashCode(); each array holds the jobs whose URLs share that hash, with null
	 * slots left by trimming and reused by getDrawable.
	 */
	private SparseArray<ImageLoadJob[]> aData = new SparseArray<ImageLoadJob[]>();

	private Context aContext;

	private HttpClient aHttpClient;

	/**
	 * Starts a dedicated thread for BackgroundHandler; getLooper returns null only if that thread
	 * is no longer alive, and construction then fails. Foreground messages go to the context's
	 * main looper.
	 */
	public ImageHandler(Context context) {
		HandlerThread handlerThread = new HandlerThread("ImageHandler");

		handlerThread.start();

		Looper looper = handlerThread.getLooper();

		if(looper != null) {
			aBackgroundHandler = new BackgroundHandler(looper);
			aForegroundHandler = new ForegroundHandler (context.getMainLooper());
		} else {
			throw new RuntimeException("failed to create image handler");
		}

		aContext = context;

		aHttpClient = HttpClient.newInstance(context);
	}

	public static ImageHandler getInstance(Context context) {
		if(aInstance == null) {
			// Stores the application context, so the long-lived singleton holds no Activity.
			aInstance = new ImageHandler(context.getApplicationContext());
		}

		return aInstance;
	}

	/**
	 * Returns a new ImageDrawable on every call, sharing one job per URL; loading starts only on
	 * its first draw. With onlyCache it returns null instead of creating a job. Example: two calls
	 * with the same URL give two drawables referenced from holders[0] and holders[1] of one job.
	 */
	public Drawable getDrawable(String url, boolean onlyCache, Drawable fallback) {
		int hash = url.hashCode();

		ImageLoadJob[] data = aData.get(hash);

		// A bucket already exists for this hash; fall through and search it.
		if(data != null) {
		} else if(onlyCache) {
			return null;
		} else {
			data = new ImageLoadJob[1];

			aData.put(hash, data);
		}

// determine existing slot or first empty slot

		int emptySlot = -1;

		ImageLoadJob iwi = null;

		int ix = 0;

		// Comparing full URLs separates distinct URLs whose hashes collide; on a match ix stays
		// below data.length, otherwise the first null slot is remembered.
		while(ix < data.length) {
			iwi = data[ix];

			if(iwi != null) {
				if(iwi.url.equals(url)) {
					break;
				}
			} else if(emptySlot == -1) {
				emptySlot = ix;
			}

			ix++;
		}

// create job if none exists

		if(ix == data.length) {
			if(onlyCache) {
				return null;
			} else if(emptySlot == -1) {
				// Bucket full: copy it into an array one longer and store that under the same
				// hash.
				ImageLoadJob[] newData = new ImageLoadJob[data.length + 1];

				System.arraycopy(data, 0, newData, 0, data.length);

				iwi = new ImageLoadJob();

				newData[data.length] = iwi;

				aData.put(hash, newData);
			} else {
				iwi = new ImageLoadJob();

				data[emptySlot] = iwi;
			}

			iwi.url = url;
		}

// claim a free holder slot

		int hx = 0;

		ImageDrawable ret = null;

		Reference<ImageDrawable> holder;

		// Reuses the first slot that is null or whose drawable was collected, so holders grows
		// only when every slot holds a live drawable.
		while(hx < iwi.holders.length) {
			holder = iwi.holders[hx];

			if(holder == null) {
				ret = new ImageDrawable(iwi, fallback);

				iwi.holders[hx] = new WeakReference<ImageDrawable>(ret);

				break;
			} else if(holder.get() == null) {
				ret = new ImageDrawable(iwi, fallback);

				iwi.holders[hx] = new WeakReference<ImageDrawable>(ret);

				break;
			}

			hx++;
		}

// append new claim

		if(hx == iwi.holders.length) {
			Reference<ImageDrawable>[] holders = new Reference[iwi.holders.length + 1];

			System.arraycopy(iwi.holders, 0, holders, 0, iwi.holders.length);

			ret = new ImageDrawable(iwi, fallback);

			holders[iwi.holders.length] = new WeakReference<ImageDrawable>(ret);

			iwi.holders = holders;
		}

		return ret;
	}

	/**
	 * A job is kept as soon as its holder scan reaches a drawable that is visible or not yet
	 * discarded; collected references are nulled along the way. When the scan reaches the end, the
	 * shared drawable is recycled and the slot nulled. c counts null slots in the bucket, and a
	 * bucket that is all nulls is removed.
	 */
	public void trim() {
		ImageLoadJob[] ILJ;
		ImageLoadJob iwi;

		Reference<ImageDrawable> holder;
		ImageDrawable drawable;

		int ix;
		int jx;

		int c = 0;

		for(int i = 0, l = aData.size(); i < l; i++) {
			ILJ = aData.valueAt(i); c = 0;

			for(jx = 0; jx < ILJ.length; jx++) {
				iwi = ILJ[jx];

				if(iwi != null) {
					for(ix = 0; ix < iwi.holders.length; ix++) {
						holder = iwi.holders[ix];

						if(holder != null) {
							drawable = holder.get();

							if(drawable != null) {
								if(drawable.isVisible() == true || drawable.isDiscarded() == false) {
									break;
								}
							} else {
								iwi.holders[ix] = null;
							}
						}
					}

					if(ix == iwi.holders.length) {
						if(iwi.drawable != null) {
							LargeBitmapDrawable.recycle(iwi.drawable);

							iwi.drawable = null;
						}

						ILJ[jx] = null;

						c++;
					}
				} else {
					c++;
				}
			}

			if(c == ILJ.length) {
				ix = aData.keyAt(i);

				aData.delete(ix);

				// Deleting shifts later SparseArray entries down by one, so the index and size
				// step back to visit the entry that moved into position i.
				i--; l--; c = 0;
			}
		}
	}

	/**
	 * Unlike trim, only visibility keeps a job: each non-visible drawable is discarded and its
	 * holder cleared while it still exists. Holders before the first visible one are cleared even
	 * when the job is kept.
	 */
	public void trimHard() {
		// sync with trim!

		ImageLoadJob[] ILJ;
		ImageLoadJob iwi;

		Reference<ImageDrawable> holder;
		ImageDrawable drawable;

		int ix;
		int jx;

		int c = 0;

		for(int i = 0, l = aData.size(); i < l; i++) {
			ILJ = aData.valueAt(i); c = 0;

			for(jx = 0; jx < ILJ.length; jx++) {
				iwi = ILJ[jx];

				if(iwi != null) {
					for(ix = 0; ix < iwi.holders.length; ix++) {
						holder = iwi.holders[ix];

						if(holder != null) {
							drawable = holder.get();

							if(drawable != null) {
								if(drawable.isVisible() == true) {
									break;
								}

								drawable.discard();
							}

							iwi.holders[ix] = null;
						}
					}

					if(ix == iwi.holders.length) {
						if(iwi.drawable != null) {
							LargeBitmapDrawable.recycle(iwi.drawable);

							iwi.drawable = null;
						}

						ILJ[jx] = null;

						c++;
					}
				} else {
					c++;
				}
			}

			if(c == ILJ.length) {
				ix = aData.keyAt(i);

				aData.delete(ix);

				i--; l--; c = 0;
			}
		}
	}

	/**
	 * Per-URL state shared by the background thread, the main thread and every ImageDrawable for
	 * that URL. drawable is the decoded image each ImageDrawable duplicates. passed becomes true
	 * after a response body was processed or a non-OK status arrived, and from then on draw stops
	 * requesting.
	 */
	private static class ImageLoadJob {
		String url;

		Drawable drawable;

		Reference<ImageDrawable>[] holders = EMPTY_HOLDERS;

		protected boolean passed;
	}

	private static class BackgroundHandler extends Handler {

		public BackgroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// aRunning marks the job around the HttpClient.execute call so that draw on the main
			// thread can tell a running job from one still queued.
			synchronized (aInstance) {
				aInstance.aRunning = (ImageLoadJob) message.obj;
			}

			final ImageLoadJob job = (ImageLoadJob)message.obj;

			HttpClientTask requestTask = new HttpClientTask() {
				@Override
				public void onProcess(InputStream inputStream) throws IOException {
					// intermediate decode bitmap
					Bitmap bitmap = null;

					// decode
					try {
						// passed is set before the foreground post so invalidated drawables see
						// the job finished; the finally also sets it when decoding yields null or
						// throws, so such a job shows the empty-cover resource instead of being
						// requested again.
						if((bitmap = BitmapFactory.decodeStream(inputStream)) != null) {
							// convert
							job.drawable = LargeBitmapDrawable.newDrawable(aInstance.aContext.getResources(), bitmap);

							job.passed = true;

							// notify
							Message.obtain(aInstance.aForegroundHandler, 0, job).sendToTarget();
						}
					} catch(Throwable t) {
						Log.e(this, t);
					} finally {
						job.passed = true;
					}
				}

				@Override
				public void onFailure (String rawUrl, String url) {
					// Other failure states leave passed false, so the next draw posts the job
					// again.
					if(getState () == HttpClientTaskState.FailureNonOkStatusCodeReceived) {
						job.passed = true;
					}
				}

			};

			HttpClient.execute(aInstance.aContext, job.url, requestTask, aInstance.aHttpClient, 20);

			synchronized (aInstance) {
				aInstance.aRunning = null;
			}
		}
	}

	private static class ForegroundHandler extends Handler {

		public ForegroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			ImageDrawable drawable;

			Reference<ImageDrawable> holder;

			ImageLoadJob job = (ImageLoadJob) message.obj;

			// Runs on the main looper: each live drawable is invalidated so its next draw copies
			// the loaded image, and collected references are cleared.
			for(int ix = 0; ix < job.holders.length; ix++) {
				holder = job.holders[ix];

				if(holder != null) {
					drawable = holder.get();

					if(drawable != null) {
						drawable.invalidateSelf();
					} else {
						job.holders[ix] = null;
					}
				}
			}
		}
	}


	/**
	 * Per-caller view of a shared job. It draws the fallback until the job passes, then keeps its
	 * own duplicate of the job's drawable or the empty-cover resource. Alpha and color filter are
	 * remembered so they also apply to that later drawable.
	 */
	public static class ImageDrawable extends Drawable {

		private int aAlpha = 255;

		private ColorFilter aColorFilter;

		private ImageLoadJob aJob;

		private Drawable aDrawableFallback;

		private Drawable aDrawable;

		private boolean aDiscard;

		private ImageDrawable(ImageLoadJob job, Drawable fallback) {
			aJob = job;

			aDrawableFallback = fallback;
		}

		/**
		 * Runs once: detaches the callback and hides the drawable; trim then no longer keeps the
		 * job for its sake.
		 */
		public void discard() {
			if(aDiscard == false) {
				setCallback(null);
				setVisible(false, false);

				aDiscard = true;
			}
		}

		public boolean isDiscarded() {
			return aDiscard;
		}

		@Override
		public void draw(Canvas canvas) {
			if(aDrawable == null) {
				if(aJob.passed == true) {
					if(aJob.drawable != null) {

						aDrawable = LargeBitmapDrawable.duplicate(aInstance.aContext.getResources(), aJob.drawable);
						aDrawable.setAlpha(aAlpha);
						aDrawable.setColorFilter(aColorFilter);

						updateBounds(getBounds());
					} else {
						aDrawable = aInstance.aContext.getResources().getDrawable(R.drawable.broadcast_details_empty_cover);
						aDrawable.setAlpha(aAlpha);

						updateBounds(getBounds());
					}
				} else if(aInstance.aBackgroundHandler.hasMessages(0, aJob) == false) {
					// skip if the job is currently running to prevent duplicates

					synchronized (aInstance) {
						if(aInstance.aRunning != aJob) {
							// schedule request by using the background handler

							Message.obtain(aInstance.aBackgroundHandler, 0, aJob).sendToTarget();
						}
					}
				}
			}

			// Clips to the bounds and fills black first, matching the OPAQUE opacity even where
			// the scaled image leaves parts of the bounds uncovered.
			canvas.save();

			canvas.clipRect(getBounds());

			canvas.drawColor(Color.BLACK);

			if(aDrawable != null) {
				aDrawable.draw(canvas);
			} else if(aDrawableFallback != null) {
				aDrawableFallback.draw(canvas);
			}

			canvas.restore();
		}

		@Override
		public Drawable getCurrent() {
			return aDrawable == null ? aDrawableFallback : aDrawable;
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			if(aDrawable != null || aDrawableFallback != null) {
				updateBounds(bounds);
			}
		}

		/**
		 * Images wider than tall use measureScaleOverscan, others measureScale; the scaled size is
		 * rounded up and centered in bounds. Example: s = 1.5 on a 100x80 image gives 150x120
		 * centered in bounds.
		 */
		private void updateBounds(Rect bounds) {
			float s; Rect o = new Rect();

			if(aDrawable != null) {
				if((aDrawable.getIntrinsicWidth() > aDrawable.getIntrinsicHeight())) {
					s = GraphicUtils.measureScaleOverscan(bounds.width(), bounds.height(),
							aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight());
				} else {
					s = GraphicUtils.measureScale(bounds.width(), bounds.height(),
							aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight());
				}

				Gravity.apply(Gravity.CENTER,
						(int)Math.ceil(aDrawable.getIntrinsicWidth() * s), (int)Math.ceil(aDrawable.getIntrinsicHeight() * s),
						bounds, o);

				aDrawable.setBounds(o);
			} else if(aDrawableFallback != null) {
				aDrawableFallback.setBounds(bounds);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			// Skips the update when the value is unchanged, so repeated calls do no forwarding.
			if(aAlpha != alpha) {
				aAlpha = alpha;

				if(aDrawable != null) {
					aDrawable.setAlpha(alpha);
				}

				if(aDrawableFallback != null) {
					aDrawableFallback.setAlpha(alpha);
				}
			}
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			// The filter is compared by reference, and the same filter is forwarded to both the
			// loaded and the fallback drawable.
			if(aColorFilter != filter) {
				aColorFilter = filter;

				if(aDrawable != null) {
					aDrawable.setColorFilter(filter);
				}

				if(aDrawableFallback != null) {
					aDrawableFallback.setColorFilter(aColorFilter);
				}
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}

	public interface ImageLoadCallback {

		public void onImageLoadSuccessful(long id, Bitmap bitmap);

		public void onImageLoadFailed(long id);

	}
}
